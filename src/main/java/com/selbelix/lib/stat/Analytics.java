/*
 * Sends analytics calls to Firebase Analytics, Flurry and Umeng through their tracker classes,
 * behind one static switch. init must run first. It sets up the Firebase and Flurry trackers, and
 * the Firebase tracker has no analytics instance before that. The Map-based logEvent reaches all
 * three services. The Bundle overload, logFlurryEvent, trackPage and endSession each reach only
 * one or two of them.
 */
package com.selbelix.lib.stat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.selbelix.lib.stat.firebase.FirebaseTracker;
import com.selbelix.lib.stat.event.EventTracker;
import com.selbelix.lib.stat.flurry.FlurryTracker;

import java.util.Map;
import java.util.Set;

public class Analytics {

    private static boolean enabled = true;

    public static void init(Context application) {
        FirebaseTracker.getInstance().init(application);
        FlurryTracker.getInstance().init(application, false);
    }

    public static void logEvent(Context context, String event, Map<String, String> params) {
        if (enabled) {
            // The map is converted to a Bundle for Firebase, and a null or empty map becomes a
            // null Bundle.
            FirebaseTracker.getInstance().logEvent(event, toBundle(params));
            FlurryTracker.getInstance().logEvent(event, params);
            EventTracker.track(context, event, params);
        }
    }

    public static void logEvent(String event, Bundle params) {
        if (enabled) {
            FirebaseTracker.getInstance().logEvent(event, params);
        }
    }

    public static void logFlurryEvent(String event, Map<String, String> params) {
        if (enabled) {
            FlurryTracker.getInstance().logTimedEvent(event, params);
        }
    }

    public static void trackPage(Activity context, @Nullable String screen, @Nullable String activity) {
        if (enabled) {
            FirebaseTracker.getInstance().setCurrentScreen(context, screen, activity);
            // Each page view also starts a Flurry session, which endSession closes.
            FlurryTracker.getInstance().startSession(context);
            FlurryTracker.getInstance().trackPageView();
        }
    }

    public static void endSession(Context context) {
        if (enabled) {
            FlurryTracker.getInstance().endSession(context);
        }
    }

    /**
     * Copies each entry as a string extra and returns null instead of an empty Bundle; for example
     * {"a":"1"} gives a Bundle holding a="1".
     */
    public static Bundle toBundle(Map<String, String> params) {
        Bundle bundle = null;

        if (params != null && params.size() > 0) {
            Set<String> keys = params.keySet();
            bundle = new Bundle();
            for (String key : keys) {
                bundle.putString(key, params.get(key));
            }
        }

        return bundle;
    }
}
