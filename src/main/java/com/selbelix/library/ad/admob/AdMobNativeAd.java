/*
 * Loads a single Google Mobile Ads native content ad and exposes its text, image URLs and
 * downloaded bitmaps through the public fields of NativeAdBase. Each fetch builds a fresh AdLoader
 * with two callbacks. The first copies the ad's assets into the fields and starts the bitmap
 * downloads. The second clears the loading flag, reports statistics and forwards events to the
 * AdEventListener. Views are bound with registerView, and only a NativeContentAdView is accepted;
 * show always returns false because the caller's layout displays the ad.
 */
package com.selbelix.library.ad.admob;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.selbelix.library.ad.base.NativeAdBase;

public class AdMobNativeAd extends NativeAdBase{
    /**
     * Declared volatile so a write made in an SDK callback is visible to a thread that later calls
     * isLoading or fetch.
     */
    private volatile boolean loading = false;
    /**
     * Set by the content ad callback; isLoaded treats null as not loaded.
     */
    private NativeContentAd contentAd;

    private String adUnitId;
    private AdLoader adLoader;
    private AdLoader.Builder loaderBuilder;

    public AdMobNativeAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }
    
    /**
     * Clears the previous ad's assets and builds a new loader. fetch calls it before every
     * request, so isLoaded reports false until the new content ad arrives.
     */
    private void createLoader() {
        icon = null;
        coverImage = null;
        contentAd = null;
        // coverUrl is not cleared here; the next content ad overwrites it, possibly with null.
        iconUrl = null;

        loaderBuilder = new AdLoader.Builder(context, adUnitId);
        loaderBuilder.forContentAd(
                new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(final NativeContentAd ad) {
                        contentAd = ad;
                        // Headline, body and call to action are converted with toString, so the
                        // SDK must supply non-null values for them or this callback throws.
                        title = ad.getHeadline().toString();
                        body = ad.getBody().toString();
                        if (ad.getLogo() != null) {
                            iconUrl = ad.getLogo().getUri().toString();
                        }
                        // Only the first image is used as the cover; a missing or empty image list
                        // leaves coverUrl null and skips the cover download.
                        coverUrl = (ad.getImages() != null && ad.getImages().size() > 0)
                                ? ad.getImages().get(0).getUri().toString() : null;
                        if (iconUrl != null) {
                            // Bitmaps arrive asynchronously through the image loader. icon and
                            // coverImage stay null until each download completes, and a failed
                            // download leaves them null, so callers can fall back to iconUrl and
                            // coverUrl.
                            ImageLoader.getInstance().loadImage(iconUrl, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    icon = loadedImage;
                                }
                            });

                        }
                        if (coverUrl != null) {
                            ImageLoader.getInstance().loadImage(coverUrl, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    coverImage = loadedImage;
                                }
                            });
                        }

                        // The rating is fixed at 0 for these ads, overriding the base class
                        // default of 1.0.
                        starRating = 0;
                        callToAction = ad.getCallToAction().toString();
                    }
                });

        // Video assets start with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(false).build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

        loaderBuilder.withNativeAdOptions(adOptions);

        // Every callback except onAdOpened clears the loading flag, so the in-progress guard in
        // fetch does not block the next request.
        adLoader = loaderBuilder.withAdListener(
                new AdListener() {
                    @Override
                    public void onAdClosed() {
                        loading = false;
                        onAdDismissed(AdMobNativeAd.this);
                        if(listener != null) {
                            listener.onAdClosed();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        loading = false;

                        // No retry is made here, and the AdEventListener is not told of the
                        // failure; only the base hook sees it.
                        onAdFailed(AdMobNativeAd.this, errorCode, "admob_native_error");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        loading = false;

                        reportClick(AdMobNativeAd.this);

                        if(listener != null) {
                            listener.onAdClicked();
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        reportShow(AdMobNativeAd.this);

                        if(listener != null) {
                            listener.onAdShown();
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        loading = false;

                        reportLoadSuccess(AdMobNativeAd.this);

                        if(listener != null) {
                            listener.onAdLoaded();
                        }
                    }
                }
        ).build();
    }

    @Override
    public void registerView(View view) {
        // Views of any other type are ignored and the ad stays unbound; a null contentAd is passed
        // through as is when no ad has loaded.
        if (view instanceof NativeContentAdView) {
            ((NativeContentAdView) view).setNativeAd(contentAd);
        }
    }

    @Override
    public void unregisterView() {
    }

    @Override
    public void fetch() {
        // Returns at once while a request is in progress, so repeated calls do not start parallel
        // loads.
        if(isLoading()) {
            return;
        }

        try {
            // Set before createLoader, so an exception thrown anywhere below is caught and resets
            // the flag.
            loading = true;

            createLoader();

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            if (testMode) {
                adRequestBuilder
                        .addTestDevice("719D5A3D20994BFED2AFFF132AD1FAA4")
                        .addTestDevice("127B570D18CE5DD5E18BDB79C4789539");
            }

            adLoader.loadAd(adRequestBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
        }
    }

    @Override
    public String getPlatform() {
        return "native_admob";
    }

    @Override
    public String getAdId() {
        return adUnitId;
    }

    @Override
    public void load() {
        // load is an alias for fetch and shares its in-progress guard.
        fetch();
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        // Needs both a built loader and a received content ad; downloaded bitmaps are not
        // required.
        return adLoader != null && contentAd != null;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }
}
