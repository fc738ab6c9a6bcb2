/*
 * Ad view for the start screen with image, icon, title, description and action text, plus a main
 * and a top container exposed through getters. Only the action view is clickable, and it opens
 * actionUrl. Setters let the host recolor the title, description and action text from color
 * resources, and setAdChoices places the ad-choices badge.
 */
package com.veltazo.greatsignal.widget.ads;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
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

public class StartNativeAd extends BaseAdView implements View.OnClickListener {

    private LinearLayout mainLayout;
    private LinearLayout topLayout;
    private FrameLayout adChoicesContainer;

    public StartNativeAd(Context context) {
        super(context);
    }

    public StartNativeAd(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The three-argument constructor forwards defStyleAttr through BaseAdView and still runs
     * initialize.
     */
    public StartNativeAd(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initialize() {
        super.initialize();
        LayoutInflater.from(context).inflate(R.layout.view_native_ad, this, true);
        mainLayout = (LinearLayout) findViewById(R.id.ad_main);
        adImg = (ImageView) findViewById(R.id.ad_img);
        adIcon = (ImageView) findViewById(R.id.ad_icon);
        adTitle = (TextView) findViewById(R.id.ad_title);
        adDesc = (TextView) findViewById(R.id.ad_des);
        adAction = (TextView) findViewById(R.id.ad_action);
        topLayout = (LinearLayout) findViewById(R.id.ad_top_layout);
        adChoicesContainer = (FrameLayout) findViewById(R.id.ad_adchoices_contaienr);
        bindClicks(this, adAction);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id rather than on identity. ad_action is the only id bound, and
        // an empty actionUrl makes the tap do nothing.
        switch (v.getId()) {
            case R.id.ad_action:
                if (!TextUtils.isEmpty(actionUrl)) {
                    DeviceInfo.openUrl(context, actionUrl);
                }
                break;
        }
    }

    @Override
    public void setAdChoices(View adChoices) {
        // Clearing the container first keeps repeated calls from stacking badges. A null view
        // falls back to the ad label drawable.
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
     * Resolves the resource to a color value before applying it. It has no effect when the layout
     * has no title view.
     */
    public void setTitleTextColor(@ColorRes int colorRes) {
        if (adTitle != null) {
            adTitle.setTextColor(getResources().getColor(colorRes));
        }
    }

    public void setAdDescTextColor(@ColorRes int colorRes) {
        if (adDesc != null) {
            adDesc.setTextColor(getResources().getColor(colorRes));
        }
    }

    public void setAdActionTextColor(@ColorRes int colorRes) {
        if (adAction != null) {
            adAction.setTextColor(getResources().getColor(colorRes));
        }
    }

    /**
     * Returns the container found by ad_main in initialize, so callers can adjust it after
     * construction.
     */
    public LinearLayout getMain() {
        return mainLayout;
    }

    public LinearLayout getAdTopLayout() {
        return topLayout;
    }
}
