/*
 * Application class that, on creation, records itself as a static instance, creates the ad helper
 * and the AppManager singleton, and asks VpnConnectionManager to reload services. On termination
 * it drops the helper and releases AppManager. When the app returns to the foreground it tries the
 * back_app ad if the placement is enabled and the helper allows it. As an AdLoadListener it hands
 * each loaded ad to the helper.
 */
package com.veltazo.greatsignal.app;

import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.base.AdBase;
import com.selbelix.library.ad.base.NativeAdBase;
import com.selbelix.library.ad.listener.AdLoadListener;
import com.veltazo.greatsignal.ads.AdDisplayHelper;
import com.veltazo.greatsignal.base.BaseApplication;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;

public class AppContext extends BaseApplication implements AdLoadListener {

    private static AppContext instance;
    private AdDisplayHelper adHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so code reached from the calls below can already use getInstance.
        instance = this;
        adHelper = new AdDisplayHelper(this);
        AppManager.getInstance(this);
        VpnConnectionManager.getInstance().reloadServices();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        adHelper = null;
        AppManager.peekInstance().release();
    }

    @Override
    public void onAppBackground() {

    }

    @Override
    public void onAppForeground() {
        if (SignalUtils.isAdPlacementEnabled("back_app")) {
            if (adHelper.canShowBackAppAd()) {
                // When showAd returns false, logNoAd is recorded; the expected-show event
                // is logged in both cases.
                if (!AdManager.showAd("back_app", this)) {
                    AppStatReporter.logNoAd(this, "back_app");
                }
                AppStatReporter.logAdShowExpected(this, "back_app");
            }
        }
    }

    @Override
    public void onAdLoaded(AdBase adBase) {
        adHelper.showAd(adBase);
    }

    @Override
    public void onNativeAdLoaded(NativeAdBase nativeAdBase) {

    }

    public static AppContext getInstance() {
        return instance;
    }
}
