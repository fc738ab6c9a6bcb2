/*
 * Shows a confirmation dialog titled with the reconnect-effect text and two buttons. Each button
 * first closes the dialog through AdDialog.dismissDialog and then calls the matching
 * ButtonClickListener method, so the callback runs with the dialog already dismissed. Without a
 * listener the buttons only close it. Views are looked up in initViews after setContentView, and
 * onClick tells the buttons apart by view id.
 */
package com.veltazo.greatsignal.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.widget.ads.AdDialog;
import com.veltazo.greatsignal.widget.ads.DisconnectNativeAd;

public class ApplyDialog extends AdDialog implements View.OnClickListener {

    private TextView titleView;

    /**
     * Optional and set through setOnBtnClickListener; it is checked for null on every click.
     */
    private DisconnectNativeAd.ButtonClickListener listener;

    public ApplyDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        super.initViews();
        setContentView(R.layout.dialog_apply);
        // These lookups only find views after setContentView has inflated the layout, so they must
        // stay below it.
        titleView = (TextView) findViewById(R.id.dialog_title);
        titleView.setText(R.string.label_reconnect_effect);
        findViewById(R.id.apply_cancel).setOnClickListener(this);
        findViewById(R.id.apply_ok).setOnClickListener(this);

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the two button ids are handled; any other id reaches default and does nothing.
        switch (v.getId()) {
            case R.id.apply_ok:
                dismissDialog(context, this);
                if (listener != null) {
                    listener.onOk();
                }
                break;
            case R.id.apply_cancel:
                dismissDialog(context, this);
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            default:
                break;
        }
    }

    public void setOnBtnClickListener(DisconnectNativeAd.ButtonClickListener listener) {
        this.listener = listener;
    }
}
