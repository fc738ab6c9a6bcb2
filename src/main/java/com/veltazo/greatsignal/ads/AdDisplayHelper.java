/*
 * Decides whether each ad placement may be shown, and puts loaded ads on screen. The canShow
 * methods combine the trigger settings read from AdConfigManager at construction with SignalUtils
 * checks. showAd and the native show methods bind an ad to a layout or start HomeFullAdActivity.
 * reportAdResult then stores a timestamped success record for the placement in PreferenceStore. Ad
 * text and image URLs reach the views as Bundles built by buildNativeAdBundle and
 * buildFullAdBundle, which use the same keys.
 */
package com.veltazo.greatsignal.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.formats.NativeContentAdView;
import com.selbelix.library.ad.AdConfigManager;
import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.admob.AdMobNativeAd;
import com.selbelix.library.ad.base.AdBase;
import com.selbelix.library.ad.base.NativeAdBase;
import com.selbelix.library.ad.facebook.FacebookNativeAd;
import com.selbelix.library.ad.home.AdData;
import com.selbelix.library.ad.home.FullScreenHomeAd;
import com.selbelix.library.ad.home.NativeHomeAd;
import com.selbelix.library.ad.listener.AdLoadListener;
import com.selbelix.library.ad.model.AdTriggerTime;
import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.activity.HomeFullAdActivity;
import com.veltazo.greatsignal.app.model.AdShowResult;
import com.veltazo.greatsignal.utils.AnimatorUtils;
import com.veltazo.greatsignal.utils.DeviceInfo;
import com.veltazo.greatsignal.utils.PreferenceStore;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.greatsignal.utils.ViewUtils;
import com.veltazo.greatsignal.widget.ads.ConnectedNativeAd;
import com.veltazo.greatsignal.widget.ads.DisconnectNativeAd;
import com.veltazo.greatsignal.widget.ads.StartNativeAd;

import java.util.List;

public class AdDisplayHelper {
    private static final String TAG = AdDisplayHelper.class.getName();
    private Context context;
    /**
     * Read only once, at construction; if the config had no trigger settings yet, every canShow
     * method returns false for this helper's whole life.
     */
    private AdTriggerTime triggerTime;

    public AdDisplayHelper(Context context) {
        this.context = context;
        triggerTime = AdConfigManager.getInstance().getTriggerTime();
    }

    /**
     * Each canShow method follows this pattern: it returns false when no trigger settings exist or
     * isDeviceFlaggedAlt is true; otherwise it returns the placement's own SignalUtils rule
     * applied to its configured value.
     */
    public boolean canShowStartAd() {
        boolean canShow = false;
        if (triggerTime != null && !SignalUtils.isDeviceFlaggedAlt(context)) {
            canShow = SignalUtils.isStartAppAdDue(context, triggerTime.getStart_app());
        }
        return canShow;
    }

    /**
     * Unlike the others, this method takes the caller's connection count and passes it, with the
     * configured value, to isBelowLimit.
     */
    public boolean canShowVpnConnSuccAd(int connCount) {
        boolean canShow = false;
        if (triggerTime != null && !SignalUtils.isDeviceFlaggedAlt(context)) {
            canShow = SignalUtils.isBelowLimit(connCount, triggerTime.getVpn_conn_succ());
        }
        return canShow;
    }

    public boolean canShowVpnDisconnectAd() {
        boolean canShow = false;
        if (triggerTime != null && !SignalUtils.isDeviceFlaggedAlt(context)) {
            canShow = SignalUtils.isDisconnectAdDue(context, triggerTime.getVpn_disconnect());
        }
        return canShow;
    }

    public boolean canShowVpnDisconnectSuccAd() {
        boolean canShow = false;
        if (triggerTime != null && !SignalUtils.isDeviceFlaggedAlt(context)) {
            canShow = SignalUtils.isDisconnectSuccAdDue(context, triggerTime.getVpn_disconnect_succ());
        }
        return canShow;
    }

    public boolean canShowBackAppAd() {
        boolean canShow = false;
        if (triggerTime != null && !SignalUtils.isDeviceFlaggedAlt(context)) {
            canShow = SignalUtils.isBackAppAdDue(context, triggerTime.getBack_app());
        }
        return canShow;
    }

    public boolean canShowScreenOnAd() {
        boolean canShow = false;
        if (triggerTime != null && !SignalUtils.isDeviceFlaggedAlt(context)) {
            canShow = SignalUtils.isScreenOnAdDue(context, triggerTime.getScreen_on());
        }
        return canShow;
    }

    public boolean canShowHomeAd() {
        boolean canShow = false;
        if (triggerTime != null && !SignalUtils.isDeviceFlaggedAlt(context)) {
            canShow = SignalUtils.isHomeAdDue(context, triggerTime.getHome_ad());
        }
        return canShow;
    }

    /**
     * Asks AdManager.showAd for the placement with the given listener; any exception is printed
     * and turned into false.
     */
    public boolean loadAd(String placement, AdLoadListener listener) {
        try {
            return AdManager.showAd(placement, listener);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the first loaded native ad for the placement and skips other ad types; it returns
     * null for a null or empty list, or when no loaded ad is native.
     */
    public NativeAdBase getNativeAd(String placement) {
        List<AdBase> ads = AdManager.getLoadedAds(placement);
        if (ads != null && ads.size() > 0) {
            for (AdBase adBase : ads) {
                if (adBase instanceof NativeAdBase) {
                    return (NativeAdBase) adBase;
                }
            }
        }
        return null;
    }

    public void showAd(AdBase ad) {
        // A home ad is launched only when its trigger allows it; this method displays no other
        // kind of ad, but every call still records the placement's result.
        if (ad instanceof FullScreenHomeAd && canShowHomeAd()) {
            Intent intent = new Intent(context,HomeFullAdActivity.class);
            intent.putExtras(buildFullAdBundle((FullScreenHomeAd) ad));
            // AppContext's back_app ad comes here with the Application as context.
            DeviceInfo.startActivity(context, intent);
            // Stored under the home-ad key, which reportAdResult has no case for.
            PreferenceStore.saveAdShowHomeAd(context, createAdShowResult(true));
        }
        reportAdResult(ad.getPlaceName());
    }

    public void showNativeAd(NativeAdBase ad, FrameLayout adContainer) {
        // Cleared first, so the container holds only this ad's view.
        adContainer.removeAllViews();
        // An AdMob ad gets an inflated NativeContentAdView whose asset views are set before it is
        // handed to registerView; ads from other networks get a StartNativeAd, and only Facebook
        // ads are registered in that branch.
        if (ad instanceof AdMobNativeAd) {
            NativeContentAdView adView = (NativeContentAdView) View.inflate(context, R.layout.view_admob_native_content, null);
            bindStartNativeContentView(adView, ad);
            ad.registerView(adView);
            adContainer.addView(adView);
        } else {
            StartNativeAd nativeAdView = new StartNativeAd(context);
            nativeAdView.setAdChoices(ad.getAdChoicesView());
            bindStartAd(nativeAdView, ad);
            adContainer.addView(nativeAdView);
        }
        reportAdResult(ad.getPlaceName());
    }

    /**
     * Puts a native ad into the connected-screen layout and grows it in from 40% height over 160
     * ms. It returns the ConnectedNativeAd, or null if any step throws; by then the container has
     * been cleared and may hold a partly bound view.
     */
    public ConnectedNativeAd showConnectedNativeAd(NativeAdBase ad, FrameLayout adContainer) {
        adContainer.removeAllViews();
        ConnectedNativeAd nativeAdView = null;
        try {
            if (ad instanceof AdMobNativeAd) {
                NativeContentAdView adView = (NativeContentAdView) View.inflate(context, R.layout.view_conn_succ_admob_native_content, null);
                nativeAdView = bindConnectedNativeContentView(adView, ad);
                ad.registerView(adView);
                adContainer.addView(adView);
            } else {
                nativeAdView = new ConnectedNativeAd(context);
                bindConnectedAd(nativeAdView, ad);
                adContainer.addView(nativeAdView);
            }
            nativeAdView.setNativeAd(ad);
            nativeAdView.setAdChoices(ad.getAdChoicesView());
            AnimatorUtils.animateScaleY(nativeAdView, 160L, 0.4f, 1.0f).start();
            reportAdResult(ad.getPlaceName());
        } catch (Exception e) {
            e.printStackTrace();
            nativeAdView = null;
        }
        return nativeAdView;
    }

    /**
     * Follows the same steps and uses the same layout as showConnectedNativeAd.
     */
    public ConnectedNativeAd showConnectedSuccNativeAd(NativeAdBase ad, FrameLayout adContainer) {
        adContainer.removeAllViews();
        ConnectedNativeAd nativeAdView = null;
        try {
            if (ad instanceof AdMobNativeAd) {
                NativeContentAdView adView = (NativeContentAdView) View.inflate(context, R.layout.view_conn_succ_admob_native_content, null);
                nativeAdView = bindConnectedNativeContentView(adView, ad);
                ad.registerView(adView);
                adContainer.addView(adView);
            } else {
                nativeAdView = new ConnectedNativeAd(context);
                bindConnectedAd(nativeAdView, ad);
                adContainer.addView(nativeAdView);
            }
            nativeAdView.setNativeAd(ad);
            nativeAdView.setAdChoices(ad.getAdChoicesView());
            AnimatorUtils.animateScaleY(nativeAdView, 160L, 0.4f, 1.0f).start();
            reportAdResult(ad.getPlaceName());
        } catch (Exception e) {
            e.printStackTrace();
            nativeAdView = null;
        }
        return nativeAdView;
    }

    /**
     * Only Facebook ads are registered with the view here; other non-AdMob ads get only the
     * bundle.
     */
    private void bindStartAd(StartNativeAd adView, NativeAdBase ad) {
        Bundle adParams = buildNativeAdBundle(ad);
        if (ad instanceof FacebookNativeAd) {
            ad.registerView(adView);
        }
        adView.setBundle(adParams);
    }

    /**
     * Points the AdMob view at its child views and hides the logo when the ad has no icon. It then
     * fills the StartNativeAd inside the layout from the bundle; showNativeAd does not use the
     * returned view.
     */
    private StartNativeAd bindStartNativeContentView(NativeContentAdView adView, NativeAdBase ad) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_title));
        adView.setImageView(adView.findViewById(R.id.ad_img));
        adView.setBodyView(adView.findViewById(R.id.ad_des));
        adView.setCallToActionView(adView.findViewById(R.id.ad_action));
        adView.setLogoView(adView.findViewById(R.id.ad_icon));
        if (ad.getIcon() == null) {
            ViewUtils.goneView(adView.getLogoView());
        } else {
            ViewUtils.showView(adView.getLogoView());
        }
        StartNativeAd nativeAdView = adView.findViewById(R.id.native_ad_view);
        Bundle adParams = buildNativeAdBundle(ad);
        nativeAdView.setBundle(adParams);
        nativeAdView.setAdChoices(ad.getAdChoicesView());
        return nativeAdView;
    }

    /**
     * Only the image view is assigned for the connected layout; the text reaches the
     * ConnectedNativeAd through its bundle.
     */
    private ConnectedNativeAd bindConnectedNativeContentView(NativeContentAdView adView, NativeAdBase ad) {
        adView.setImageView(adView.findViewById(R.id.ad_img));
        ConnectedNativeAd nativeAdView = adView.findViewById(R.id.succ_native_ad_view);
        Bundle adParams = buildNativeAdBundle(ad);
        nativeAdView.setBundle(adParams);
        return nativeAdView;
    }

    private void bindConnectedAd(ConnectedNativeAd nativeAdView, NativeAdBase ad) {
        Bundle adParams = buildNativeAdBundle(ad);
        if (ad instanceof FacebookNativeAd) {
            ad.registerView(nativeAdView);
        }
        nativeAdView.setBundle(adParams);
    }

    /**
     * Does the same asset wiring as bindStartNativeContentView, but fills no StartNativeAd, for a
     * view the caller has inflated.
     */
    public void bindNativeContentView(NativeContentAdView adView, NativeAdBase ad) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_title));
        adView.setImageView(adView.findViewById(R.id.ad_img));
        adView.setBodyView(adView.findViewById(R.id.ad_des));
        adView.setCallToActionView(adView.findViewById(R.id.ad_action));
        adView.setLogoView(adView.findViewById(R.id.ad_icon));
        if (ad.getIcon() == null) {
            ViewUtils.goneView(adView.getLogoView());
        } else {
            ViewUtils.showView(adView.getLogoView());
        }
    }

    /**
     * For Facebook ads, only the inner ad_content_layout is registered, not the whole
     * DisconnectNativeAd.
     */
    public void bindDisconnectAd(DisconnectNativeAd adView, NativeAdBase ad) {
        Bundle adParams = buildNativeAdBundle(ad);
        if (ad instanceof FacebookNativeAd) {
            ad.registerView(adView.findViewById(R.id.ad_content_layout));
        }
        adView.setBundle(adParams);
    }

    /**
     * Passes the URLs but not the decoded bitmaps, so the activity receives only strings; the keys
     * match buildNativeAdBundle.
     */
    public Bundle buildFullAdBundle(FullScreenHomeAd ad) {
        AdData adData = ad.getAdData();
        Bundle bundle = new Bundle();
        bundle.putString("ad_title", adData.getAdName());
        bundle.putString("ad_desc", adData.getAdDesc());
        bundle.putString("ad_icon_url", adData.getIconUrl());
        bundle.putString("ad_img_url", adData.getImageUrl());
        bundle.putString("ad_click", adData.getAdClick());
        bundle.putString("action", adData.getAction());
        return bundle;
    }

    public Bundle buildNativeAdBundle(NativeAdBase ad) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_title", ad.getTitle());
        bundle.putString("ad_desc", ad.getBody());
        bundle.putString("action", ad.getCallToAction());
        // Only house ads carry a click target, so bundles for other networks have no ad_click key.
        if (ad instanceof NativeHomeAd) {
            bundle.putString("ad_click", ((NativeHomeAd) ad).getAdClick());
        }
        bundle.putString("ad_icon_url", ad.getIconUrl());
        bundle.putString("ad_img_url", ad.getCoverUrl());
        return bundle;
    }

    /**
     * Maps a placement name to its PreferenceStore record; for example, "vpn_disconnect" stores a
     * success with the current time through saveAdShowDisconnect.
     */
    public void reportAdResult(String placeName) {
        AdShowResult result = createAdShowResult(true);
        // A null placeName throws NullPointerException here. Placements not listed are not
        // recorded. The home ad's own record is written by showAd.
        switch (placeName) {
            case "start_app":
                PreferenceStore.saveAdShowStartAppResult(context, result);
                break;
            case "vpn_conn_succ":
                PreferenceStore.saveAdShowConnected(context, result);
                break;
            case "vpn_disconnect":
                PreferenceStore.saveAdShowDisconnect(context, result);
                break;
            case "vpn_disconnect_succ":
                PreferenceStore.saveAdShowDisconnectSucc(context, result);
                break;
            case "exit_app":
                PreferenceStore.saveAdShowExitApp(context, result);
                break;
            case "back_app":
                PreferenceStore.saveAdShowBackApp(context, result);
                break;
            case "screen_on_in_foreground":
                PreferenceStore.saveAdShowScreenOn(context, result);
                break;
        }
    }

    /**
     * Static, so showAd and callers outside this class can build the same record; the time is the
     * current wall-clock time in milliseconds.
     */
    public static AdShowResult createAdShowResult(boolean success){
        AdShowResult result = new AdShowResult();
        result.setSuccess(success);
        result.setTime(System.currentTimeMillis());
        return result;
    }
}
