/*
 * Request objects render themselves as JSON through JsonUtil, using their runtime class.
 */
package com.veltazo.greatsignal.net.request;

import com.veltazo.greatsignal.utils.JsonUtil;

public class BaseRequest {

    @Override
    public String toString() {
        return JsonUtil.toJson(this, this.getClass());
    }

}
