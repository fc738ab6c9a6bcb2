/*
 * Fills the inherited native-ad fields of NativeAdBase from the same home-ad list that the
 * full-screen house ad uses, on a background thread. fetch() and load() both clear the icon and
 * cover, set the loading flag and start a thread on this object. run() takes the first entry whose
 * icon and image decode, copies its text, rating, bitmaps and URLs into the inherited fields, and
 * reports success; otherwise it fails with code -102. The click target is kept in its own field
 * for AdDisplayHelper's bundle.
 */
package com.selbelix.library.ad.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selbelix.library.ad.AdConfigManager;
import com.selbelix.library.ad.base.NativeAdBase;

import java.util.List;

public class NativeHomeAd extends NativeAdBase implements Runnable {

    private String placement;
    private volatile boolean loading = false;
    private String adClick;

    public NativeHomeAd(Context ctx, String placementId) {
        this.context = ctx;
        this.placement = placementId;
    }

    /**
     * Does nothing: no view is tracked for this ad, so the register and unregister hooks are
     * empty.
     */
    @Override
    public void registerView(View view) {
    }

    @Override
    public void unregisterView() {
    }

    @Override
    public void fetch() {
        if (!isLoading()) {
            loadAdAsync();
        }
    }

    @Override
    public String getPlatform() {
        return "native_home";
    }

    @Override
    public String getAdId() {
        return placement;
    }

    @Override
    public void load() {
        this.fetch();
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        // Checks the fields that run() sets; loadAdAsync nulls them first, so this is false while
        // a load is running.
        return this.icon != null && this.coverImage != null;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void run() {
        List<AdData> dataList = AdConfigManager.getInstance().getHomeAds();
        try {
            // Take the first ad whose icon and image both load
            for (AdData adData : dataList) {
                Bitmap iconBitmap;
                Bitmap imgBitmap;
                // The other house ad loads the same URLs, and the image loader cancels one of two
                // loads of a URL at once: the two ads load one after the other.
                synchronized (AdData.class) {
                    iconBitmap = ImageLoader.getInstance().loadImageSync(adData.getIconUrl());
                    imgBitmap = ImageLoader.getInstance().loadImageSync(adData.getImageUrl());
                }
                if (iconBitmap != null && imgBitmap != null) {
                    // The bitmaps are stored on the list entry itself as well as in this ad's
                    // fields.
                    adData.setIconBitmap(iconBitmap);
                    adData.setImageBitmap(imgBitmap);
                    this.title = adData.getAdName();
                    this.body = adData.getAdDesc();
                    this.starRating = adData.getRatio();
                    this.callToAction = adData.getAction();
                    this.icon = iconBitmap;
                    this.coverImage = imgBitmap;
                    this.iconUrl = adData.getIconUrl();
                    this.coverUrl = adData.getImageUrl();
                    this.adClick = adData.getAdClick();
                    reportLoadSuccess(NativeHomeAd.this);
                    break;
                }
            }
            // Because loadAdAsync cleared both fields, they are non-null here only if this run
            // picked an entry.
            if (icon == null || coverImage == null) {
                onAdFailed(NativeHomeAd.this, -102, "home_native_ad");
            }
        } catch (Exception e) {
            // A null list or a loader exception counts as the same -102 failure; unlike
            // FullScreenHomeAd, no stack trace is printed.
            onAdFailed(NativeHomeAd.this, -102, "home_native_ad");
        }
        this.loading = false;
    }

    private void loadAdAsync() {
        try {
            this.loading = true;
            // Cleared before the thread starts, so isLoaded() and the failure check in run()
            // ignore bitmaps left from an earlier load.
            icon = null;
            coverImage = null;
            new Thread(NativeHomeAd.this).start();
        } catch (Exception e) {
            e.printStackTrace();
            this.loading = false;
        }
    }

    public String getAdClick() {
        return adClick;
    }
}
