/*
 * Callbacks for a loaded ad, with a separate callback for native ads.
 */
package com.selbelix.library.ad.listener;

import com.selbelix.library.ad.base.AdBase;
import com.selbelix.library.ad.base.NativeAdBase;

public interface AdLoadListener {

    void onAdLoaded(AdBase ad);

    void onNativeAdLoaded(NativeAdBase nativeAd);
}
