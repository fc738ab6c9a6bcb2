/*
 * Gives every response model a toString that serializes the object as JSON through JsonUtil, using
 * its runtime class.
 */
package com.veltazo.greatsignal.net.response;

import com.veltazo.greatsignal.utils.JsonUtil;

public class BaseResponse{
    @Override
    public String toString() {
        return JsonUtil.toJson(this, getClass());
    }
}
