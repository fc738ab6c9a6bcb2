/*
 * Ad view laid out as a dialog body, with an ad made of image, icon, title, description and
 * action, plus OK and cancel buttons. initialize inflates the layout and routes the three button
 * clicks back to this view. onClick forwards OK and cancel to a ButtonClickListener and opens
 * actionUrl for the action button. Callers can relabel the buttons, hide the content layout and
 * supply an ad-choices view.
 */
package com.veltazo.greatsignal.widget.ads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.utils.DeviceInfo;
import com.veltazo.greatsignal.utils.LogUtil;
import com.veltazo.greatsignal.utils.ViewUtils;

public class DisconnectNativeAd extends BaseAdView implements View.OnClickListener {

    private TextView dialogTitle;
    private TextView okButton;
    private TextView cancelButton;
    private LinearLayout contentLayout;
    private FrameLayout adChoicesContainer;

    private ButtonClickListener buttonListener;

    public DisconnectNativeAd(@NonNull Context context) {
        super(context);
    }

    public DisconnectNativeAd(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize() {
        super.initialize();
        LayoutInflater.from(context).inflate(R.layout.dialog_native_ad, this, true);
        dialogTitle = (TextView) findViewById(R.id.dialog_title);
        adImg = (ImageView) findViewById(R.id.ad_img);
        adIcon = (ImageView) findViewById(R.id.ad_icon);
        adTitle = (TextView) findViewById(R.id.ad_title);
        adDesc = (TextView) findViewById(R.id.ad_des);
        adAction = (TextView) findViewById(R.id.ad_action);
        cancelButton = (TextView) findViewById(R.id.ad_cancel);
        okButton = (TextView) findViewById(R.id.ad_ok);
        contentLayout = (LinearLayout) findViewById(R.id.ad_content_layout);
        adChoicesContainer = (FrameLayout) findViewById(R.id.ad_adchoices_contaienr);
        // The ad image and icon get no listener here, so only the action button opens the ad link.
        bindClicks(this, okButton, cancelButton, adAction);
    }

    @Override
    public void setAdChoices(View adChoices) {
        // Clearing the container first keeps repeated calls from stacking badges. Null falls back
        // to the bundled ad label image.
        adChoicesContainer.removeAllViews();
        if (adChoices == null) {
            ImageView adChoicesImg = new ImageView(context);
            adChoicesImg.setImageResource(R.drawable.img_ad_label);
            adChoicesContainer.addView(adChoicesImg);
        } else {
            adChoicesContainer.addView(adChoices);
        }
    }

    /**
     * Matching is by object identity. With no listener set, OK and cancel taps do nothing. The
     * action tap is ignored when actionUrl is null or empty.
     */
    @Override
    public void onClick(View v) {
        if (v == okButton) {
            if (buttonListener != null) {
                buttonListener.onOk();
            }
        } else if (v == cancelButton) {
            if (buttonListener != null) {
                buttonListener.onCancel();
            }
        } else if (adAction == v) {
            LogUtil.debug(tag, "onClick.....action url:" + actionUrl);
            if (!TextUtils.isEmpty(actionUrl)) {
                DeviceInfo.openUrl(context, actionUrl);
            }
        }
    }

    /**
     * Takes a string resource id, not a literal. It does nothing when the layout had no OK button.
     */
    public void setOkText(@StringRes int res) {
        if (okButton != null) {
            okButton.setText(res);
        }
    }

    public void setCancelText(@StringRes int res) {
        if (cancelButton != null) {
            cancelButton.setText(res);
        }
    }

    public void setOnBtnClickListener(ButtonClickListener listener) {
        this.buttonListener = listener;
    }

    public void hideContentLayout() {
        ViewUtils.goneView(contentLayout);
    }

    public interface ButtonClickListener {
        void onOk();

        void onCancel();
    }
}
