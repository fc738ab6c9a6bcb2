/*
 * Base for every ad wrapper. It holds the context, the test flag, the optional AdEventListener and
 * a placement name, and provides helpers that send load, show and click events to AdStats tagged
 * with placement and platform. The shown subclasses set context in their constructors, before any
 * helper can run.
 */
package com.selbelix.library.ad.base;

import android.content.Context;

import com.selbelix.library.ad.util.AdStats;

public abstract class AdBase {

  protected Context context;
  protected boolean testMode = false;
  public AdEventListener listener;

  protected String tag;
  private String placeName;

  public String getPlaceName() {
    return placeName;
  }

  public void setPlaceName(String placeName) {
    this.placeName = placeName;
  }

  public AdBase() {
    // getClass returns the runtime subclass, so tag becomes, for example,
    // "FacebookInterstitialAd".
    tag = getClass().getSimpleName();
  }

  public abstract String getPlatform();

  public abstract String getAdId();

  public abstract void load();

  public abstract boolean show();

  public abstract boolean isLoaded();

  public abstract boolean isLoading();

    public void reportLoadSuccess(AdBase ad) {
        AdStats.reportAdEvent(context, "ad_0_load_succ", ad.getPlaceName(), ad.getPlatform());
    }

    public void reportShow(AdBase ad) {
        AdStats.reportAdEvent(context, "ad_0_show", ad.getPlaceName(), ad.getPlatform());
    }

  /**
   * Empty hooks that subclass listeners call on failure and dismissal; a subclass overrides them
   * to react.
   */
  public void onAdFailed(AdBase ad, int errorCode, String adError) {
  }

  public void onAdDismissed(AdBase ad) {

  }

    public void reportClick(AdBase ad) {
        AdStats.reportAdEvent(context, "ad_0_click", ad.getPlaceName(), ad.getPlatform());
    }

  @Override
  public String toString() {
    // For placement home on the AdMob interstitial this yields
    // {"placeName:"home,"platform:"full_admob,"adId:" followed by the unit id and a closing brace.
    return "{" +
        "\"placeName:\"" + placeName +
        ",\"platform:\"" + getPlatform() +
        ",\"adId:\"" + getAdId() +
        "}";
  }
}
