package com.selbelix.library.ad.model;

/**
 * One id_config entry of ad_config: its key, ad type, and the ids for old and new users.
 */
public class AdConfig {
    private String name;
    private String adType;
    private String id;
    private String freshId;

    public void setName(String name) {
        this.name = name;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFreshId(String freshId) {
        this.freshId = freshId;
    }
}
