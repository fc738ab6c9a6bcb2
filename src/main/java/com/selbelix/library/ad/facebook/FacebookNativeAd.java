/*
 * Loads a Facebook native ad and copies its title, body, call to action, rating and image URLs
 * into the NativeAdBase fields, then downloads the icon and cover bitmaps in the background. Each
 * fetch tears down the previous NativeAd and creates a new one wired to the shared adListener.
 * That listener clears the loading flag, reports statistics and forwards events to the
 * AdEventListener. registerView counts a show and binds the caller's view for interaction, and
 * getAdChoicesView builds the choices view for the current ad.
 */
package com.selbelix.library.ad.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.selbelix.library.ad.base.NativeAdBase;
import com.selbelix.library.ad.util.AdStats;

public class FacebookNativeAd extends NativeAdBase {
  private NativeAd nativeAd;
  private boolean networkAvailable;
  private String placementId;
  /**
   * Declared volatile so writes made in SDK callbacks are seen by threads calling isLoading.
   */
  private volatile boolean loading = false;

  public FacebookNativeAd(Context context, String placementId) {
    this.context = context;
    this.placementId = placementId;
  }

  /**
   * One listener instance is reused for every NativeAd this object creates; fetch detaches it from
   * the old ad before attaching it to the new one.
   */
  private AdListener adListener = new AdListener() {
    @Override
    public void onError(Ad ad, AdError error) {
      onAdFailed(FacebookNativeAd.this, error.getErrorCode(), error.getErrorMessage());
      // No retry is made, and the AdEventListener is not told of the failure.
      loading = false;
    }

    @Override
    public void onAdLoaded(Ad ad) {
      reportLoadSuccess(FacebookNativeAd.this);
      loading = false;
      // Bitmaps from an earlier ad are dropped before populateFields starts the new downloads.
      icon = null;
      coverImage = null;
      populateFields();

      if(listener != null) {
        listener.onAdLoaded();
      }
    }

    @Override
    public void onAdClicked(Ad ad) {
      reportClick(FacebookNativeAd.this);

      if(listener != null) {
        listener.onAdClicked();
      }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }
  };

  /**
   * Resets the URLs and bitmaps, builds the new NativeAd and reads networkAvailable again, so
   * availability is checked on every fetch.
   */
  private void createNativeAd() {
    icon = null;
    coverImage = null;
    iconUrl = null;
    coverUrl = null;

    if (testMode) {
      AdSettings.addTestDevice("20a950dd67b4aca714fde8e70d5b907a");
      AdSettings.addTestDevice("127B570D18CE5DD5E18BDB79C4789539");
    }

    nativeAd = new NativeAd(context, placementId);
    nativeAd.setAdListener(adListener);

    networkAvailable = AdStats.isFacebookInstalled(context);
  }

  @Override
  public void registerView(View view) {
    // A show is reported on every call, so binding the same ad twice counts two shows.
    reportShow(this);

    nativeAd.registerViewForInteraction(view);
  }

  @Override
  public void unregisterView() {
    nativeAd.unregisterView();
  }

  @Override
  public void fetch() {
    // Every call starts over and replaces the current ad, even while an earlier one is still
    // loading.
    loading = true;

    // The old ad is unregistered, detached so its late callbacks cannot overwrite the fields of
    // the new one, and destroyed.
    if (nativeAd != null) {
      nativeAd.unregisterView();
      nativeAd.setAdListener(null);
      nativeAd.destroy();
    }

    createNativeAd();

    // When loading is not allowed, the new unloaded ad stays in place, so isLoaded reports false
    // and no callback fires.
    if (networkAvailable) {
      nativeAd.loadAd();
    } else {
      loading = false;
    }
  }

  @Override
  public String getPlatform() {
    return "native_fb";
  }

  @Override
  public String getAdId() {
    return placementId;
  }

  @Override
  public void load() {
    fetch();
  }

  @Override
  public boolean show() {
    return false;
  }

  @Override
  public boolean isLoaded() {
    // False before the first fetch and while a replacement ad is still loading.
    return nativeAd != null && nativeAd.isAdLoaded();
  }

  @Override
  public boolean isLoading() {
    return loading;
  }

  @Override
  public View getAdChoicesView() {
    // Returns null before the first fetch or without a context.
    if (context == null || nativeAd == null) {
      return null;
    }
    return new AdChoicesView(context, nativeAd, true);
  }

  private void populateFields() {
    title = nativeAd.getAdTitle();
    body = nativeAd.getAdBody();
    callToAction = nativeAd.getAdCallToAction();

    // The URLs stay null when the ad lacks that image, because createNativeAd cleared them.
    if (nativeAd.getAdIcon() != null) {
      iconUrl = nativeAd.getAdIcon().getUrl();
    }
    if (nativeAd.getAdCoverImage() != null) {
      coverUrl = nativeAd.getAdCoverImage().getUrl();
    }

    // A missing rating becomes 5 instead of the base default of 1.0; otherwise the SDK value is
    // narrowed to float.
    if (nativeAd.getAdStarRating() == null) {
      starRating = 5;
    } else {
      starRating = (float) nativeAd.getAdStarRating().getValue();
    }

    // isEmpty skips both null and empty URLs. Each download sets its bitmap only on success, so
    // icon and coverImage may still be null when listener.onAdLoaded runs.
    if (!TextUtils.isEmpty(iconUrl)) {
      ImageLoader.getInstance().loadImage(iconUrl, new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
          icon = loadedImage;
        }
      });

    }
    if (!TextUtils.isEmpty(coverUrl)) {
      ImageLoader.getInstance().loadImage(coverUrl, new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
          coverImage = loadedImage;
        }
      });
    }
  }
}
