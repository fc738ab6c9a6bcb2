// Stand-in for Facebook Audience Network's InterstitialAdListener: the AdListener callbacks plus
// display and dismissal.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
