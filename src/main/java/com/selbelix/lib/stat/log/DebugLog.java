/*
 * Writes info-level lines only while the static flag, off by default, is set; an empty message is
 * logged as a single space.
 */
package com.selbelix.lib.stat.log;

import android.text.TextUtils;
import android.util.Log;

public class DebugLog {

    private static boolean enabled = false;

    public static void log(String tag, String message) {
        if (enabled)
            Log.i(tag, TextUtils.isEmpty(message) ? " " : message);
    }
}
