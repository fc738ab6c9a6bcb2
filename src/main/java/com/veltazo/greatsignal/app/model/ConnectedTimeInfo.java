/*
 * Carries a total use time and a kill timestamp in milliseconds, printed as JSON by toString.
 */
package com.veltazo.greatsignal.app.model;

import com.veltazo.greatsignal.utils.JsonUtil;

public class ConnectedTimeInfo {
    public int use_total_time;
    public long kill_time_millis;

    @Override
    public String toString() {
        return JsonUtil.toJson(this, ConnectedTimeInfo.class);
    }
}
