/*
 * Activity base that adds ad and statistics handling to AbsActivity. onCreate builds an ad display
 * helper and a network helper from context. The page is tracked in onStart and its Analytics
 * session ends in onStop, while an EventTracker session runs from onResume to onPause. Ad-load
 * callbacks are only logged, and releaseResources, onWindowReady and onIndexChanged are left empty
 * for subclasses.
 */
package com.veltazo.greatsignal.base;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.selbelix.lib.stat.Analytics;
import com.selbelix.lib.stat.event.EventTracker;
import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.base.AdBase;
import com.selbelix.library.ad.base.NativeAdBase;
import com.selbelix.library.ad.listener.AdLoadListener;
import com.veltazo.greatsignal.ads.AdDisplayHelper;
import com.veltazo.greatsignal.utils.LogUtil;
import com.veltazo.greatsignal.utils.NetworkHelper;
import com.veltazo.greatsignal.utils.PreferenceStore;

public class BaseActivity extends AbsActivity implements AdLoadListener {

    protected NetworkHelper networkHelper;
    protected AdDisplayHelper adHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adHelper = new AdDisplayHelper(context);
        networkHelper = new NetworkHelper(context);
    }

    @Override
    protected void onStart() {
        // Tracks the page under both the simple and the fully qualified class name, before the
        // superclass start sets started.
        Analytics.trackPage(this, getClass().getSimpleName(), getClass().getName());

        super.onStart();
    }

    @Override
    protected void onResume() {

        // An IllegalArgumentException from the superclass resume is swallowed, so the EventTracker
        // session still starts.
        try {
            super.onResume();
        } catch (IllegalArgumentException e) {

        }
        EventTracker.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventTracker.endSession(this);
    }

    @Override
    protected void onStop() {
        Analytics.endSession(this);
        super.onStop();
    }

    @Override
    public void releaseResources() {

    }

    public void onIndexChanged(int index) {

    }

    @Override
    public void onWindowReady() {

    }

    @Override
    public void onAdLoaded(AdBase ad) {
        LogUtil.verbose(className, "onAdShow placeName= " + ad.getPlaceName() + " ,platform=" + ad.getPlatform());
    }

    @Override
    public void onNativeAdLoaded(NativeAdBase nativeAd) {
        LogUtil.verbose(className, "onNativeAdShow placename= " + nativeAd.getPlaceName() + " ,platform=" + nativeAd.getPlatform());
    }

    /**
     * Rebuilds the helper from context when the field is null, so callers never get null back.
     */
    public AdDisplayHelper getAdHelper() {

        if (adHelper == null) {
            adHelper = new AdDisplayHelper(context);
        }

        return adHelper;
    }

    protected NetworkHelper getNetworkHelper() {
        if (networkHelper == null) {
            networkHelper = new NetworkHelper(context);
        }
        return networkHelper;
    }

    public boolean isStarted() {
        return started;
    }

    protected void initAdsAndStats() {
        // Placements are loaded and shown only when the library reports none yet; the call passes
        // whether the preference store marks the user as a new eligible one.
        if (AdManager.getPlacements() == null) {
            AdManager.loadPlacements(context, PreferenceStore.isNewUserEligible(this));
            AdManager.showAllPlacements(context);
        }

        // Fully qualified to tell it apart from the imported library AdManager. Each activity hands
        // itself over, as the loaders of the last one went with it.
        com.veltazo.greatsignal.utils.reward.AdManager.getInstance(this).loadAds();
    }
}
