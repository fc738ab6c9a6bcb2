/*
 * Shows a dialog titled with the try-again text, with OK and cancel buttons. OK dismisses the
 * dialog and calls the listener's onOk. Cancel only dismisses, so this dialog never calls the
 * ButtonClickListener's onCancel.
 */
package com.veltazo.greatsignal.widget.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.widget.ads.AdDialog;
import com.veltazo.greatsignal.widget.ads.DisconnectNativeAd;

public class RewardLoadErrorDialog extends AdDialog implements View.OnClickListener {

    private TextView cancelView;
    private TextView okView;
    private DisconnectNativeAd.ButtonClickListener listener;
    private TextView titleView;

    public RewardLoadErrorDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Optional; when no listener is set, OK just closes the dialog.
     */
    public void setBtnClickListener(DisconnectNativeAd.ButtonClickListener listener){
        this.listener = listener;
    }

    @Override
    public void initViews() {
        super.initViews();
        setContentView(R.layout.dialog_reward_load_error);
        cancelView = (TextView) findViewById(R.id.reward_error_cancel);
        okView = (TextView) findViewById(R.id.reward_error_ok);
        titleView = (TextView) findViewById(R.id.dialog_title);
        // This dialog handles clicks on both buttons, and onClick matches them by reference
        // against these fields.
        setClickListeners(this,okView,cancelView);
        titleView.setText(R.string.tip_try_again);
    }

    @Override
    public void onClick(View v) {
        if (v == cancelView) {
            dismiss();
        } else if (v == okView) {
            dismiss();
            if (listener != null) {
                listener.onOk();
            }
        }
    }

}
