/*
 * Shows an offline prompt with exit and settings actions. Either action dismisses the dialog
 * first. Settings then opens the system network settings through DeviceInfo before telling the
 * NetworkListener, while exit only tells the listener. The listener is optional and is set
 * separately; the show and dismiss overrides only call the superclass.
 */
package com.veltazo.greatsignal.widget.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.activity.MainActivity;
import com.veltazo.greatsignal.utils.DeviceInfo;
import com.veltazo.greatsignal.widget.ads.AdDialog;

public class NoNetworkDialog extends AdDialog implements View.OnClickListener {

    private MainActivity.NetworkListener listener;
    private TextView exitView;
    private TextView settingView;

    public NoNetworkDialog(@NonNull Context context) {
        super(context);
    }

    public void setNetWorkListener(MainActivity.NetworkListener listener) {
        this.listener = listener;
    }

    @Override
    public void initViews() {
        super.initViews();
        setContentView(R.layout.dialog_no_network);
        exitView = (TextView) findViewById(R.id.check_exit);
        settingView = (TextView) findViewById(R.id.check_setting);
        // Both views get this dialog as their click handler, so onClick must tell them apart
        // itself.
        setClickListeners(this, exitView, settingView);
    }

    @Override
    public void onClick(View v) {
        // The buttons are matched by reference to the views saved in initViews, so onClick relies
        // on initViews having run.
        if (v == exitView) {
            dismiss();
            if (listener != null) {
                listener.onExit();
            }
        } else if (v == settingView) {
            dismiss();
            DeviceInfo.openNetworkSettings(context);

            if (listener != null) {
                listener.onSetting();
            }
        }
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
