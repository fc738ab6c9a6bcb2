/*
 * Holds a version code and an install time, both 0 until set, printed as JSON.
 */
package com.veltazo.greatsignal.app.model;

import com.veltazo.greatsignal.utils.JsonUtil;

public class NewUser {
    public int versionCode = 0;
    public long installTime = 0;

    @Override
    public String toString() {
        return JsonUtil.toJson(this, getClass());
    }
}
