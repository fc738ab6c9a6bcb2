// Stand-in for Firebase Analytics. Events are kept in memory (getEvents) while collection is on.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * getInstance builds one shared object on its first call. The session, timeout and screen setters
 * ignore their arguments here, while the real ones take effect.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<Event> events = new CopyOnWriteArrayList<>();
    private volatile boolean collectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setMinimumSessionDuration(long minimumSessionDurationMillis) {
    }

    public void setSessionTimeoutDuration(long sessionTimeoutMillis) {
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            events.add(new Event(name, params));
        }
    }

    /**
     * The stand-in has no instance id to give; the task completes successfully.
     */
    public Task<String> getAppInstanceId() {
        return Tasks.forResult(null);
    }

    public List<Event> getEvents() {
        return events;
    }

    public static class Event {

        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }
}
