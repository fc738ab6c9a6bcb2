/*
 * Holds whether an ad showing succeeded and a time, and converts itself to and from JSON through
 * JsonUtil, with toString and toModel forming the two halves of that round trip.
 */
package com.veltazo.greatsignal.app.model;

import com.veltazo.greatsignal.utils.JsonUtil;

public class AdShowResult {
    private boolean success;
    private long time;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Writes both fields as JSON, the same form toModel later reads back.
        return JsonUtil.toJson(this, AdShowResult.class);
    }

    /**
     * Reads the form written by toString.
     */
    public static AdShowResult toModel(String modelStr) {
        return JsonUtil.fromJson(modelStr, AdShowResult.class);
    }
}
