/*
 * Holds one connection record for a server: a status code (STATUS_SUCC 0 or STATUS_FAIL 1), a
 * date, and success and failure counts, printed as JSON.
 */
package com.veltazo.greatsignal.app.model;

import com.veltazo.greatsignal.utils.JsonUtil;

public class ConnectInfo {
    public static final int STATUS_SUCC = 0;
    public static final int STATUS_FAIL = 1;

    public String server;
    public int conn_status;
    public long conn_date;
    public int conn_succ_time = 0;
    public int conn_fail_time = 0;

    @Override
    public String toString() {
        return JsonUtil.toJson(this, getClass());
    }
}
