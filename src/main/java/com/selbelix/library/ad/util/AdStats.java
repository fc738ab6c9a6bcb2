/*
 * Small ad helpers: checks whether a package is installed, and sends an ad event with placement,
 * platform and user type to the Analytics library.
 */
package com.selbelix.library.ad.util;

import android.content.Context;

import com.selbelix.lib.stat.Analytics;
import com.selbelix.library.ad.AdConfigManager;

import java.util.HashMap;
import java.util.Map;

public class AdStats {

    private static boolean isPackageInstalled(Context ctx, String pkgName) {
        boolean installed = false;
        try {
            // getApplicationInfo throws for a package that is not installed; any Throwable,
            // including one from a null context, is read as not installed.
            if (ctx.getPackageManager().getApplicationInfo(pkgName, 0) != null) {
                installed = true;
            }
        } catch (Throwable t) {
        }
        return installed;
    }

    public static boolean isFacebookInstalled(Context ctx) {
        return isPackageInstalled(ctx, "com.facebook.katana") || isPackageInstalled(ctx, "com.facebook.orca");
    }

    public static void reportAdEvent(Context context, String eventTag, String placement, String platform) {
        Map<String, String> params = new HashMap<>();
        params.put("ad_placement", placement);
        params.put("ad_platform", platform);
        // userType is read from the config singleton on each call, so the event carries its
        // current value.
        params.put("is_new_user", AdConfigManager.getInstance().userType);
        Analytics.logEvent(context, eventTag, params);
    }
}
