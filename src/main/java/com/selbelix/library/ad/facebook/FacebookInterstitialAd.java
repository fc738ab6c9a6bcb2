/*
 * Wraps a Facebook ads SDK interstitial behind AdBase. The constructor builds the SDK object with
 * one inner listener and records whether loading is allowed; load issues a request only while that
 * flag is true. The listener tracks the loading state and retries a failed load once. It also
 * reloads on dismissal when asked to, reports statistics and forwards events to the optional
 * AdEventListener.
 */
package com.selbelix.library.ad.facebook;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.selbelix.library.ad.base.AdBase;
import com.selbelix.library.ad.util.AdLog;
import com.selbelix.library.ad.util.AdStats;

public class FacebookInterstitialAd extends AdBase {

  private InterstitialAd interstitial;
  private String adId;
  private boolean reloadOnDismiss;
  /**
   * Computed once in the constructor from AdStats.isFacebookInstalled. While it is false, load
   * does nothing and loading stays false.
   */
  private boolean networkAvailable;
  private boolean loading = false;
  private int retryCount = 0;

  private class FacebookInterstitialListener implements InterstitialAdListener {
    @Override
    public void onInterstitialDisplayed(Ad ad) {
      reportShow(FacebookInterstitialAd.this);

      if (listener != null) {
        listener.onAdShown();
      }
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
      // Unlike the AdMob interstitial, the reload starts before the base hook and the caller's
      // onAdClosed run.
      if (reloadOnDismiss) {
        load();
      }

      onAdDismissed(FacebookInterstitialAd.this);

      if (listener != null) {
        listener.onAdClosed();
      }
    }

    @Override
    public void onError(Ad ad, AdError e) {
      // The error code and message are logged and then passed to the base hook, with the message
      // as the error text.
      AdLog.logError(tag, "AdError :" + e.getErrorCode() + ",error msg:" + e.getErrorMessage());

      onAdFailed(FacebookInterstitialAd.this, e.getErrorCode(), e.getErrorMessage());
      loading = false;

      // Retry a failed load once
      if (retryCount < 1) {
        retryCount++;
        load();
      }
    }

    @Override
    public void onAdLoaded(Ad ad) {
      AdLog.logInfo(tag, "onAdLoaded");
      reportLoadSuccess(FacebookInterstitialAd.this);
      retryCount = 0;
      loading = false;

      if (listener != null) {
        listener.onAdLoaded();
      }
    }

    @Override
    public void onAdClicked(Ad ad) {
      reportClick(FacebookInterstitialAd.this);

      if(listener != null) {
        listener.onAdClicked();
      }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }
  }


  public FacebookInterstitialAd(Context context, String adId, boolean reloadOnDismiss) {
    this.context = context;
    interstitial = new InterstitialAd(context, adId);
    interstitial.setAdListener(new FacebookInterstitialListener());

    this.adId = adId;

    if (testMode) {
      AdSettings.addTestDevice("05782ce7985c5091c874dfb6e1ba5b75");
      AdSettings.addTestDevice("127B570D18CE5DD5E18BDB79C4789539");
    }

    networkAvailable = AdStats.isFacebookInstalled(context);
    this.reloadOnDismiss = reloadOnDismiss;
  }

  @Override
  public String getPlatform() {
    return "full_fb";
  }

  @Override
  public String getAdId() {
    return adId;
  }

  @Override
  public void load() {
    if (networkAvailable) {
      try {
        loading = true;
        interstitial.loadAd();
      } catch (Exception e) {
        e.printStackTrace();
        loading = false;
      }
    }
  }

  @Override
  public boolean show() {
    // isLoaded asks the SDK directly, so the local loading flag plays no part in whether the ad is
    // shown.
    if (isLoaded()) {
      interstitial.show();
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean isLoaded() {
    return interstitial.isAdLoaded();
  }

  @Override
  public boolean isLoading() {
    return loading;
  }
}
