/*
 * Wraps a Google Mobile Ads interstitial behind the AdBase contract, so callers use load, isLoaded
 * and show without touching the SDK. The constructor attaches one inner listener to the SDK
 * object. Its callbacks keep the loading flag and the retry counter current, report statistics
 * through AdBase, and then forward to the optional AdEventListener. A failed load is retried once,
 * and closing the ad starts the next load when autoReload was requested.
 */
package com.selbelix.library.ad.admob;

import android.Manifest;
import android.content.Context;
import android.support.annotation.RequiresPermission;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.selbelix.library.ad.base.AdBase;

public class AdMobInterstitialAd extends AdBase {
    private String adId;
    private InterstitialAd interstitial;
    /**
     * True from a load call until the SDK reports success or failure, or until building the
     * request throws.
     */
    private boolean loading = false;
    private boolean autoReload;
    /**
     * Counts retries since the last successful load; onAdLoaded resets it so the single retry
     * becomes available again.
     */
    private int retryCount = 0;

    private class AdMobInterstitialListener extends AdListener {
        @Override
        public void onAdClosed() {
            // The base hook runs first and the reload next, so a reload requested by autoReload is
            // already under way when listener.onAdClosed fires.
            onAdDismissed(AdMobInterstitialAd.this);
            if (autoReload) {
                load();
            }
            if (listener != null) {
                listener.onAdClosed();
            }

        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            onAdFailed(AdMobInterstitialAd.this, errorCode, "admob_full_error");
            loading = false;

            // Retry a failed load once
            if (retryCount < 1) {
                retryCount++;
                load();
            }
        }

        @Override
        public void onAdLeftApplication() {
            reportClick(AdMobInterstitialAd.this);

            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdOpened() {
            reportShow(AdMobInterstitialAd.this);

            if (listener != null) {
                listener.onAdShown();
            }
        }

        @Override
        public void onAdLoaded() {
            reportLoadSuccess(AdMobInterstitialAd.this);
            retryCount = 0;
            loading = false;

            if (listener != null) {
                listener.onAdLoaded();
            }
        }
    }


    public AdMobInterstitialAd(Context context, String adId, boolean autoReload) {
        this.context = context;
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(adId);
        interstitial.setAdListener(new AdMobInterstitialListener());

        this.adId = adId;
        this.autoReload = autoReload;
    }

    @Override
    public String getPlatform() {
        return "full_admob";
    }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    @RequiresPermission(Manifest.permission.INTERNET)
    public void load() {
        try {
            loading = true;
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            // The test device hashes are added only while testMode is set.
            if (testMode) {
                adRequestBuilder
                        .addTestDevice("ADAB5517C3DDD918506C35BCFC9B4253")
                        .addTestDevice("127B570D18CE5DD5E18BDB79C4789539");
            }

            interstitial.loadAd(adRequestBuilder.build());

        } catch (Exception e) {
            // An exception while building or issuing the request is printed and clears the flag,
            // so isLoading does not stay true with no request running.
            e.printStackTrace();
            loading = false;
        }
    }

    @Override
    public boolean show() {
        // Returns false without showing anything when no ad is ready, which lets callers fall back
        // or load again.
        if (interstitial.isLoaded()) {
            interstitial.show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isLoaded() {
        return interstitial.isLoaded();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }


}
