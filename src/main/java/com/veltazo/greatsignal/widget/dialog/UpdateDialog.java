/*
 * Update prompt that shows release notes in a WebView and offers to open the app's Play Store
 * page. The constructor stores a mode. initViews wires cancel, update and a checkbox whose state
 * is saved at once through saveUpdateSwitchShow. setUpdateInfo later loads the description and
 * uses the mode to show or remove the checkbox row.
 */
package com.veltazo.greatsignal.widget.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.net.response.CheckUpdateResponse;
import com.veltazo.greatsignal.utils.DeviceInfo;
import com.veltazo.greatsignal.utils.PreferenceStore;
import com.veltazo.greatsignal.utils.ViewUtils;
import com.veltazo.greatsignal.widget.ads.AdDialog;

public class UpdateDialog extends AdDialog {

    private WebView descWebView;
    private CheckBox updateSwitch;

    /**
     * Mode 2 removes the switch row in setUpdateInfo; any other value shows it. The constructor
     * always replaces this default.
     */
    private int mode = 1;

    private FrameLayout switchLayout;

    public UpdateDialog(@NonNull Context context, int mode) {
        super(context);
        this.mode = mode;
    }

    @Override
    public void initViews() {
        super.initViews();
        setContentView(R.layout.dialog_updates);
        switchLayout = (FrameLayout) findViewById(R.id.update_switch_layout);
        updateSwitch = (CheckBox) findViewById(R.id.update_switch);

        ((TextView) findViewById(R.id.dialog_title)).setText(R.string.label_tips);
        findViewById(R.id.update_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Dismisses right after asking DeviceInfo to open the store page.
        findViewById(R.id.update_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String address = "https://play.google.com/store/apps/details?id=com.veltazo.greatsignal";
                DeviceInfo.openPlayStore(context, address);
                dismiss();
            }
        });

        updateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore.saveUpdateSwitchShow(context, isChecked);
            }
        });
    }

    /**
     * Relies on initViews having run, since switchLayout is found there. A null info leaves the
     * WebView untouched but still applies the mode to the switch row.
     */
    public void setUpdateInfo(CheckUpdateResponse info) {
        if (info != null) {
            descWebView = (WebView) findViewById(R.id.update_desc);
            WebSettings webSettings = descWebView.getSettings();
            // JavaScript stays off, so scripts in the description HTML do not run.
            webSettings.setJavaScriptEnabled(false);
            try {
                // Prepends a head whose style gives the body 16px side padding, then appends the
                // description as is.
                String content = "<html><head>" +
                        "<style type=\"text/css\">body{padding-left: 16px;padding-right: 16px;}</style>" +
                        "</head>" +
                        info.getDesc();
                descWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
            } catch (Exception e) {
                // The fallback loads the bare description without the padding style.
                descWebView.loadDataWithBaseURL(null, info.getDesc(), "text/html", "UTF-8", null);
            }
        }
        if (mode == 2) {
            ViewUtils.goneView(switchLayout);
        } else {
            ViewUtils.showView(switchLayout);
        }
    }
}
