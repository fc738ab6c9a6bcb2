/*
 * Records whether a server list refresh succeeded and when it ran; toString writes it with a new
 * Gson instance, and toModel parses such a JSON string back into this type through JsonUtil.
 */
package com.veltazo.greatsignal.app.model;

import com.google.gson.Gson;
import com.veltazo.greatsignal.utils.JsonUtil;

public class ServerListRefreshResult {
    private boolean isSuccessed;
    private long refreshTime;

    public boolean isSuccessed() {
        return isSuccessed;
    }

    public void setSuccessed(boolean successed) {
        isSuccessed = successed;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(long refreshTime) {
        this.refreshTime = refreshTime;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this, ServerListRefreshResult.class);
    }

    public static ServerListRefreshResult toModel(String modelStr) {
        return JsonUtil.fromJson(modelStr, ServerListRefreshResult.class);
    }
}
