/*
 * Keeps the current ad placements in one static map and drives their loading and showing.
 * loadPlacements must run first, with an Activity, and replaces the map with a fresh build from
 * AdConfigManager. showAllPlacements and showPlacement start loading the idle ads of enabled
 * placements. showAd picks the first loaded ad in config order, and the two list methods report
 * load state. Until loadPlacements runs, the methods return false or an empty list or do nothing,
 * and getPlacements returns null.
 */
package com.selbelix.library.ad;

import android.app.Activity;
import android.content.Context;

import com.selbelix.library.ad.base.AdBase;
import com.selbelix.library.ad.base.NativeAdBase;
import com.selbelix.library.ad.listener.AdLoadListener;
import com.selbelix.library.ad.model.AdPlacement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdManager {

    private static HashMap<String, AdPlacement> placements;

    public static HashMap<String, AdPlacement> getPlacements() {
        return placements;
    }

    public synchronized static void loadPlacements(Context context, boolean isNewUser) {
        // A context that is not an Activity is rejected with IllegalStateException before anything
        // is built.
        if (context instanceof Activity) {
            placements = AdConfigManager.getInstance().loadAdPlacements(context, isNewUser);

            if (placements != null) {
                for (AdPlacement placement: placements.values()) {
                    // Names are reassigned here because one ad object can belong to several
                    // placements.
                    for (AdBase ad : placement.getAds()) {
                        ad.setPlaceName(placement.getPlacementName());
                    }
                }
            }
        } else {
            throw new IllegalStateException("context must be instancesof Activity!!!");
        }
    }

    /** 加载所有已启用广告位中的广告 */
    public synchronized static void showAllPlacements(Context context) {
        if (placements != null && placements.size() > 0) {
            for (String name : placements.keySet()) {
                showPlacement(context, name);
            }
        }
    }

    public static void showPlacement(Context context, String placeName) {
        if (placements != null) {
            AdPlacement placement = placements.get(placeName);
            if (placement != null && placement.isEnable()) {
                for (AdBase ad : placement.getAds()) {
                    // Ads that are already loaded or still loading are skipped, so repeated calls
                    // do not start duplicate requests.
                    if (!ad.isLoaded() && !ad.isLoading()) {
                        // The name is reset because a shared ad may still carry another
                        // placement's name.
                        ad.setPlaceName(placeName);
                        ad.load();
                    }
                }
            }
        }
    }

    /** 展示广告位中第一个已加载的广告，返回展示结果 */
    public static boolean showAd(String placeName, AdLoadListener listener) {
        if (placements == null) return false;

        AdPlacement placement = placements.get(placeName);
        if (placement == null) return false;

        if (placement.isEnable()) {
            // The list follows config order, so earlier ads take priority.
            for (AdBase ad : placement.getAds()) {
                if (ad.isLoaded()) {
                    // 设置当前广告的广告位名称
                    ad.setPlaceName(placeName);
                    if (!(ad instanceof NativeAdBase)) {
                        // A full-screen ad is shown first and the listener told afterwards, and
                        // the method returns what show() returned.
                        boolean result = ad.show();
                        if (listener != null) listener.onAdLoaded(ad);

                        return result;
                    } else if (ad instanceof NativeAdBase) {
                        if (listener != null) {
                            // A native ad is not shown here. It is handed to the listener to
                            // render, and true is returned even when there is no listener.
                            listener.onNativeAdLoaded((NativeAdBase)ad);
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /** 获取指定广告位中已加载的广告 */
    public static List<AdBase> getLoadedAds(String place) {
        List<AdBase> ads = new ArrayList<>();
        if (placements != null && placements.containsKey(place)) {
            AdPlacement ap = placements.get(place);
            for (AdBase ad : ap.getAds()) {
                if (ad.isLoaded()) ads.add(ad);
            }
        }

        return ads;
    }

    /** 获取指定广告位中未被加载的广告 */
    public static List<AdBase> getUnloadedAds(String place) {
        List<AdBase> ads = new ArrayList<>();
        if (placements != null && placements.containsKey(place)) {
            AdPlacement ap = placements.get(place);
            for (AdBase ad : ap.getAds()) {
                // Ads that are still loading count as unloaded, because only isLoaded is checked.
                if (!ad.isLoaded()) ads.add(ad);
            }
        }

        return ads;
    }
}
