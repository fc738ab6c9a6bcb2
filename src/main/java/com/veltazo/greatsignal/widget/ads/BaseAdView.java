/*
 * Holds one native ad's text and image URLs and shows them in optional child views. Subclasses
 * override initialize() to inflate a layout and assign whichever of adImg, adIcon, adTitle, adDesc
 * and adAction it has; views left null are skipped. Callers then pass a Bundle to setBundle, which
 * reads fixed keys into the fields and at once calls bindContent to push them into the views. The
 * getters expose both the parsed values and the views.
 */
package com.veltazo.greatsignal.widget.ads;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selbelix.library.ad.base.NativeAdBase;
import com.veltazo.greatsignal.utils.LogUtil;
import com.veltazo.greatsignal.utils.ViewUtils;

public class BaseAdView extends AbsAdView {

    protected Context context;

    protected String title;
    protected String imageUrl;
    protected String iconUrl;
    protected String action;
    protected String actionUrl;
    protected String description;

    public Bundle bundle;

    protected ImageView adImg;
    protected ImageView adIcon;
    protected TextView adTitle;
    protected TextView adDesc;
    protected TextView adAction;

    protected NativeAdBase nativeAd;

    /**
     * Set by a field initializer, so it is ready before initialize() runs from the constructor.
     */
    protected String tag = getClass().getSimpleName();

    public BaseAdView(@NonNull Context context) {
        super(context);
        initialize();
    }

    public BaseAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public BaseAdView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Runs from every constructor, before any subclass field initializer or constructor body.
     * Overrides must call super first because they need context to inflate. Subclass fields
     * assigned here must not have initializers of their own, since those run after super() returns
     * and would overwrite the values.
     */
    public void initialize() {
        context = getContext();
    }

    /**
     * A null or empty title or description hides its view. An empty image or icon URL skips
     * loading, so that ImageView keeps whatever it showed before. The action text is set, but its
     * view is never hidden.
     */
    public void bindContent() {
        if (adTitle != null) {
            adTitle.setText(title);
        }

        if (adDesc != null) {
            adDesc.setText(description);
        }

        if (adAction != null) {
            adAction.setText(action);
        }

        if (TextUtils.isEmpty(title)) {
            ViewUtils.hideView(adTitle);
        } else {
            ViewUtils.showView(adTitle);
        }

        if (TextUtils.isEmpty(description)) {
            ViewUtils.hideView(adDesc);
        } else {
            ViewUtils.showView(adDesc);
        }

        if (adImg != null && !TextUtils.isEmpty(imageUrl)) {
            ImageLoader.getInstance().displayImage(imageUrl, adImg);
        }

        if (adIcon != null && !TextUtils.isEmpty(iconUrl)) {
            ImageLoader.getInstance().displayImage(iconUrl, adIcon);
        }
    }

    @Override
    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
        parseBundle();
    }

    public void setNativeAd(NativeAdBase nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void setAdChoices(View adChoices) {
    }

    /**
     * A null bundle throws RuntimeException after the field has already been set to null. Missing
     * keys give null, which bindContent treats as empty.
     */
    private void parseBundle() {
        if (bundle == null) {
            throw new RuntimeException("AdView Bundle is Not null!");
        }
        title = bundle.getString("ad_title");
        imageUrl = bundle.getString("ad_img_url");
        iconUrl = bundle.getString("ad_icon_url");
        action = bundle.getString("action");
        actionUrl = bundle.getString("ad_click");
        description = bundle.getString("ad_desc");
        LogUtil.debug(tag, "title:" + title + ",image url:" + imageUrl + ",icon url:" + iconUrl + ",action:" + action + ",action url:" + actionUrl + ",description:" + description);
        bindContent();
    }

    /**
     * Every view passed must be non-null, since setOnClickListener is called on each one without a
     * check.
     */
    public void bindClicks(OnClickListener listener, View... views) {
        for (View v : views) {
            v.setOnClickListener(listener);
        }
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getAction() {
        return action;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public String getDescription() {
        return description;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public ImageView getAdImg() {
        return adImg;
    }

    public ImageView getAdIcon() {
        return adIcon;
    }

    public TextView getAdTitle() {
        return adTitle;
    }

    public TextView getAdDesc() {
        return adDesc;
    }

    public TextView getAdAction() {
        return adAction;
    }

    public NativeAdBase getNativeAd() {
        return nativeAd;
    }
}
