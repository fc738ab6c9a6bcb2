// Stand-in for Google Mobile Ads' formats.NativeContentAd (the old API): the assets of a content
// ad and the listener that receives one.
package com.google.android.gms.ads.formats;

import java.util.List;

/**
 * Returns the five assets given to its constructor; unlike the real class, which is abstract, it
 * can be built directly.
 */
public class NativeContentAd extends NativeAd {

    private final CharSequence headline;
    private final CharSequence body;
    private final CharSequence callToAction;
    private final NativeAd.Image logo;
    private final List<NativeAd.Image> images;

    public NativeContentAd(CharSequence headline, CharSequence body, CharSequence callToAction,
                           NativeAd.Image logo, List<NativeAd.Image> images) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.logo = logo;
        this.images = images;
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public CharSequence getBody() {
        return body;
    }

    public CharSequence getCallToAction() {
        return callToAction;
    }

    public NativeAd.Image getLogo() {
        return logo;
    }

    public List<NativeAd.Image> getImages() {
        return images;
    }

    public interface OnContentAdLoadedListener {

        void onContentAdLoaded(NativeContentAd ad);
    }
}
