/*
 * Holds the fields of one installed app, filled through its setters and read through its getters,
 * with no logic of its own.
 */
package com.veltazo.greatsignal.app.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app: its package, launcher activity, label and icon, and its app_switch status
 * (1 = kept out of the tunnel).
 */
public class AppInfo {
    private String packageName;
    /**
     * activityName names the component to start inside the app given by packageName.
     */
    private String activityName;
    private String appName;
    private Drawable icon;
    /**
     * An int field starts at 0, which in app_switch terms means the app goes through the tunnel.
     */
    private int status;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public int getStatus() {
        return status;
    }
}
