/*
 * Loads a full-screen house ad on a background thread from the home-ad list in AdConfigManager.
 * load() sets the loading flag and starts a thread on this object. run() walks the list, decodes
 * each entry's icon and image, copies the first complete entry into this ad's own AdData and
 * reports success; otherwise it reports failure with code -101. It then clears the flag.
 * isLoaded() checks the copied bitmaps, and AdDisplayHelper reads getAdData() to build the extras
 * for the full-screen activity.
 */
package com.selbelix.library.ad.home;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selbelix.library.ad.AdConfigManager;
import com.selbelix.library.ad.base.AdBase;

import java.util.List;

public class FullScreenHomeAd extends AdBase implements Runnable {

    private String placement;
    private boolean cacheable;
    /**
     * Created once in the constructor and filled in place by run(), so a reference taken from
     * getAdData() also sees later loads.
     */
    private AdData adData;
    /**
     * Volatile because run() clears it on the worker thread while load() reads it on the caller's
     * thread.
     */
    private volatile boolean loading = false;

    public FullScreenHomeAd(Context ctx, String placementId, boolean cacheable) {
        this.context = ctx;
        this.placement = placementId;
        this.cacheable = cacheable;
        this.adData = new AdData();
    }

    @Override
    public String getPlatform() {
        return "full_home";
    }

    @Override
    public String getAdId() {
        return placement;
    }

    @Override
    public void load() {
        if (!isLoading()) {
            loadAdAsync();
        }
    }

    @Override
    public boolean show() {
        reportShow(this);
        return true;
    }

    @Override
    public boolean isLoaded() {
        // Stays true once any run has picked an entry, because a failed later run leaves the
        // earlier bitmaps in place.
        return adData != null && adData.getIconBitmap() != null && adData.getImageBitmap() != null;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void run() {
        List<AdData> dataList = AdConfigManager.getInstance().getHomeAds();
        boolean picked = false;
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
                    // Fields are copied one by one into this ad's own AdData rather than keeping a
                    // reference to the list entry.
                    this.adData.setContentId(adData.getContentId());
                    this.adData.setImageName(adData.getImageName());
                    this.adData.setImageUrl(adData.getImageUrl());
                    this.adData.setImageBitmap(imgBitmap);
                    this.adData.setIconName(adData.getIconName());
                    this.adData.setIconUrl(adData.getIconUrl());
                    this.adData.setIconBitmap(iconBitmap);
                    this.adData.setAppPkgName(adData.getAppPkgName());
                    this.adData.setAdName(adData.getAdName());
                    this.adData.setAction(adData.getAction());
                    this.adData.setAdClick(adData.getAdClick());
                    this.adData.setAdDesc(adData.getAdDesc());
                    this.adData.setRatio(adData.getRatio());
                    reportLoadSuccess(FullScreenHomeAd.this);
                    picked = true;
                    break;
                }
            }
            // Bitmaps left by an earlier load do not count: only a pick in this run is a success.
            if (!picked) {
                onAdFailed(FullScreenHomeAd.this, -101, "home_ad");
            }
        } catch (Exception e) {
            // A null list or an exception from the loader ends the walk and is reported as the
            // same -101 failure.
            e.printStackTrace();
            onAdFailed(FullScreenHomeAd.this, -101, "home_ad");
        }
        // Reached on every path, because both failures are caught above, so a later load() can
        // start again.
        this.loading = false;
    }

    private void loadAdAsync() {
        try {
            // Set before the thread starts, so a second load() made in the meantime sees it and
            // returns.
            this.loading = true;
            new Thread(FullScreenHomeAd.this).start();
        } catch (Exception e) {
            e.printStackTrace();
            // Thread creation failed, so no run() will clear the flag; it is cleared here instead.
            this.loading = false;
        }
    }

    public AdData getAdData() {
        return adData;
    }
}
