/*
 * Wraps FirebaseAnalytics in a lazily created singleton. init or configure must run before the
 * other methods, because they all use the analytics instance that configure obtains. configure can
 * be called again to switch collection on or off or to change session timing.
 */
package com.selbelix.lib.stat.firebase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseTracker {

    private static FirebaseTracker instance;

    private FirebaseAnalytics firebaseAnalytics;

    public static FirebaseTracker getInstance() {
        if (instance == null) {
            synchronized (FirebaseTracker.class) {
                if (instance == null) {
                    instance = new FirebaseTracker();
                }
            }
        }

        return instance;
    }

    public void init(Context context) {
        // Passing -1 for both durations leaves session timing at the SDK defaults.
        configure(context, true, -1L, -1L);
    }

    public void configure(Context context, boolean enabled, long minSessionDur, long sessionTimeoutDur) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);

        // -1 means "do not override"; any other value, zero included, is applied.
        if (minSessionDur != -1L)
            firebaseAnalytics.setMinimumSessionDuration(minSessionDur);

        if (sessionTimeoutDur != -1L)
            firebaseAnalytics.setSessionTimeoutDuration(sessionTimeoutDur);
    }

    public void setCurrentScreen(Activity activity, @Nullable String screen, @Nullable String activityName) {
        firebaseAnalytics.setCurrentScreen(activity, screen, activityName);
    }

    public void logEvent(String name, Bundle params) {
        firebaseAnalytics.logEvent(name, params);
    }

    public void getAppinstanceId(OnCompleteListener<String> listener) {
        // The listener receives the app instance id asynchronously, when the task completes.
        firebaseAnalytics.getAppInstanceId().addOnCompleteListener(listener);
    }
}
