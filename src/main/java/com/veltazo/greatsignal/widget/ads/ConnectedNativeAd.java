/*
 * Ad view for the connected state that shows only the ad image and an ad-choices badge. Its layout
 * supplies no title, description, icon or action views, so bindContent only loads imageUrl.
 * Tapping the image opens actionUrl when one is set.
 */
package com.veltazo.greatsignal.widget.ads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.utils.DeviceInfo;

public class ConnectedNativeAd extends BaseAdView implements View.OnClickListener {

    private OnAdListener adListener;
    private FrameLayout adChoicesContainer;

    public ConnectedNativeAd(@NonNull Context context) {
        super(context);
    }

    public ConnectedNativeAd(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize() {
        super.initialize();
        LayoutInflater.from(context).inflate(R.layout.view_conn_succ_ad, this, true);
        adImg = (ImageView) findViewById(R.id.ad_img);
        adChoicesContainer = (FrameLayout) findViewById(R.id.ad_adchoices_contaienr);

        bindClicks(this, adImg);
    }

    /**
     * Clearing the container first keeps repeated calls from stacking badges. A null view falls
     * back to the app's own ad label image.
     */
    @Override
    public void setAdChoices(View adChoices) {
        adChoicesContainer.removeAllViews();
        if (adChoices == null) {
            ImageView adChoicesImg = new ImageView(context);
            adChoicesImg.setImageResource(R.drawable.img_ad_label);
            adChoicesContainer.addView(adChoicesImg);
        } else {
            adChoicesContainer.addView(adChoices);
        }
    }

    public void setOnAdListener(OnAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Only the image is registered, in initialize. A null or empty actionUrl makes the tap do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == adImg && !TextUtils.isEmpty(actionUrl)) {
            DeviceInfo.openUrl(context, actionUrl);
        }
    }

    public interface OnAdListener {

    }
}
