/*
 * Writes info and error lines to the Android log only while logEnabled is true, and it starts out
 * false.
 */
package com.selbelix.library.ad.util;

import android.text.TextUtils;
import android.util.Log;

public class AdLog {
    private static boolean logEnabled = false;

    public static void logInfo(String tag, String msg) {
        if (logEnabled) {
            // A null or empty message becomes a single space, so a line is still written.
            if (TextUtils.isEmpty(msg))
                msg = " ";
            Log.i(tag, msg);
        }
    }

    public static void logError(String tag, String msg) {
        if (logEnabled) {
            if (TextUtils.isEmpty(msg))
                msg = " ";
            Log.e(tag, msg);
        }
    }
}
