/*
 * Asks whether to accept a reward, with OK and cancel buttons. Each button dismisses the dialog
 * and then calls the matching ButtonClickListener method when one is set. The description text is
 * built in initViews by formatting a string resource with SignalUtils.getDefaultRetryCount(), and
 * the show override only calls the superclass.
 */
package com.veltazo.greatsignal.widget.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.greatsignal.widget.ads.AdDialog;
import com.veltazo.greatsignal.widget.ads.DisconnectNativeAd;

import java.util.Locale;

public class RewardDialog extends AdDialog implements View.OnClickListener {

    private TextView cancelView;
    private TextView okView;
    private DisconnectNativeAd.ButtonClickListener listener;
    private TextView titleView;
    private TextView descView;

    /**
     * Optional; with no listener set, both buttons only close the dialog.
     */
    public void setOnBtnClickListener(DisconnectNativeAd.ButtonClickListener listener) {
        this.listener = listener;
    }

    public RewardDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        super.initViews();
        setContentView(R.layout.dialog_reward);

        okView = (TextView) findViewById(R.id.reward_ok);
        cancelView = (TextView) findViewById(R.id.reward_cancel);
        titleView = (TextView) findViewById(R.id.dialog_title);
        descView = (TextView) findViewById(R.id.reward_desc);

        setClickListeners(this, okView, cancelView);
        titleView.setText(R.string.tip_reward_title);

        // Locale.US keeps the number in ASCII digits whatever the device locale. A format
        // specifier in the resource that does not fit the count's type makes String.format throw.
        descView.setText(String.format(Locale.US,context.getString(R.string.tip_reward_text_2),SignalUtils.getDefaultRetryCount()));
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by reference against the views saved in initViews, so this relies on
        // initViews having run.
        if (v == okView) {
            dismiss();
            if (listener != null) {
                listener.onOk();
            }
        } else if (v == cancelView) {
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    @Override
    public void show() {
        super.show();
    }

}
