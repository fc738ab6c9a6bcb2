/*
 * Bundles an auth id, an auth token, a package name, a version code and a request token as public
 * fields, printed as JSON.
 */
package com.veltazo.greatsignal.app.model;

import com.veltazo.greatsignal.utils.JsonUtil;

public class SignalHeader {
    public long s_auth_id;
    public long s_auth_token;
    public String s_app_package;
    public int s_app_ver_code;
    public String s_req_token;

    /**
     * Leaves both ids and the version code at 0 and both strings null.
     */
    public SignalHeader() {}

    /**
     * Copies each argument into the s_-prefixed field in the same position.
     */
    public SignalHeader(long auth_id, long auth_token, String app_package, int app_version_code, String req_token) {
        this.s_auth_id = auth_id;
        this.s_auth_token = auth_token;
        this.s_app_package = app_package;
        this.s_app_ver_code = app_version_code;
        this.s_req_token = req_token;
    }

    @Override
    public String toString() {
        return JsonUtil.toJson(this, getClass());
    }
}
