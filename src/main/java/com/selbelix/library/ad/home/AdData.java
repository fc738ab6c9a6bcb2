/*
 * Holds one house ad: its text, click target, package name, rating, and its icon and image both as
 * URLs and as decoded bitmaps. FullScreenHomeAd and NativeHomeAd read a list of these from
 * AdConfigManager, load the two URLs of each entry, and keep the first entry whose icon and image
 * both decode. The bitmap fields are set only at that point, after the images are fetched.
 */
package com.selbelix.library.ad.home;

import android.graphics.Bitmap;

public class AdData {
    private String adName;
    private String adDesc;
    private String iconUrl;
    /**
     * Left null until a loader decodes iconUrl; FullScreenHomeAd treats a null here as not loaded.
     */
    private Bitmap iconBitmap;
    private String iconName;
    private String imageUrl;
    private Bitmap imageBitmap;
    private String imageName;
    /**
     * Passed on unchanged as ad_click in the bundles that AdDisplayHelper builds.
     */
    private String adClick;
    private String appPkgName;
    /**
     * Defaults to 1.0 when no value is set; NativeHomeAd passes it on as the star rating.
     */
    private float ratio = 1.0f;
    private String action;
    private String contentId;

    public String getAdName() {
        return adName;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public String getAdDesc() {
        return adDesc;
    }

    public void setAdDesc(String adDesc) {
        this.adDesc = adDesc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getAdClick() {
        return adClick;
    }

    public void setAdClick(String adClick) {
        this.adClick = adClick;
    }

    public String getAppPkgName() {
        return appPkgName;
    }

    public void setAppPkgName(String appPkgName) {
        this.appPkgName = appPkgName;
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    /**
     * Lists every text field plus the ratio; the two bitmaps are left out, so a logged ad prints
     * no image data.
     */
    @Override
    public String toString() {
        return "[ad_name= " + adName + " ,ad_desc= " + adDesc + " ,icon_url= " + iconUrl + " ,icon_name= " + iconName + " ,image_url= " + imageUrl
                + " ,image_name= " + imageName + " ,ad_click= " + adClick + " ,app_pkg_name= " + appPkgName + " ,ratio= " + ratio
                + " ,action= " + action + " ,content_id= " + contentId + " ]";
    }
}
