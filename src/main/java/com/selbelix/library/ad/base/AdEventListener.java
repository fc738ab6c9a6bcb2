/*
 * Callbacks that the ad wrappers forward to the app after reporting each event.
 */
package com.selbelix.library.ad.base;

public interface AdEventListener {

  void onAdLoaded();

  void onAdClosed();

  void onAdShown();

  void onAdClicked();
}
