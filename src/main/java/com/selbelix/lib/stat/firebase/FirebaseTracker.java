package com.selbelix.lib.stat.firebase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * Singleton. firebaseAnalytics stays null until init or configure runs, so call one of them before
 * any other method.
 */
public class FirebaseTracker {

    private static FirebaseTracker instance;

    private com.google.firebase.a.a_2 firebaseAnalytics;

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
        configure(context, true, -1L, -1L);
    }

    /**
     * Passing -1 for either duration leaves it unset. Any other value, including 0, is passed on.
     * Each call fetches the instance again and reapplies enabled.
     */
    public void configure(Context context, boolean enabled, long minSessionDur, long sessionTimeoutDur) {
        firebaseAnalytics = com.google.firebase.a.a_2.a(context);
        firebaseAnalytics.a(enabled);

        if (minSessionDur != -1L)
            firebaseAnalytics.a(minSessionDur);

        if (sessionTimeoutDur != -1L)
            firebaseAnalytics.b(sessionTimeoutDur);
    }

    public void setCurrentScreen(Activity activity, @Nullable String screen, @Nullable String activityName) {
        firebaseAnalytics.a(activity, screen, activityName);
    }

    public void logEvent(String name, Bundle params) {
        firebaseAnalytics.a(name, params);
    }

    public void getAppinstanceId(com.google.android.gms.b.a_2 listener) {
        firebaseAnalytics.a().a(listener);
    }
}
