/*
 * Converts between JSON and objects with a new Gson per call. fromJson casts to whatever T the
 * caller expects and returns null on any error, while toJson returns an empty string.
 */
package com.veltazo.greatsignal.utils;

import com.google.gson.Gson;

/**
 * @Class: JsonUtil
 */

public class JsonUtil {

    public static <T> T fromJson(String json, Class<?> clz) {
        T vo = null;
        try {
            vo = (T) new Gson().fromJson(json, clz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vo;
    }

    public static String toJson(Object obj, Class<?> clz) {
        String json = "";
        try {
            json = new Gson().toJson(obj, clz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
