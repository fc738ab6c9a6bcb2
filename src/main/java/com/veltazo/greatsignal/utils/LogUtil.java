/*
 * Four logging methods taking a tag and a message. Every body is empty, so calls have no effect.
 */
package com.veltazo.greatsignal.utils;

/**
 * @Class: LogUtil
 * @Description: 日志工具类
 */

public class LogUtil {

    public static void verbose(String tag, String message) {
    }

    public static void debug(String tag, String message) {
    }

    public static void info(String tag, String message) {
    }

    public static void error(String tag, String message) {
    }
}
