package com.selbelix.library.ad.model;

import com.selbelix.library.ad.base.AdBase;

import java.util.ArrayList;

/**
 * One placement of ad_config: its name, whether it is enabled, and its ads in config order.
 */
public class AdPlacement {
    private String placementName;
    private boolean enable;
    private ArrayList<AdBase> ads = new ArrayList<>();

    public String getPlacementName() {
        return placementName;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public ArrayList<AdBase> getAds() {
        return ads;
    }

    public void setAds(ArrayList<AdBase> ads) {
        this.ads = ads;
    }
}
