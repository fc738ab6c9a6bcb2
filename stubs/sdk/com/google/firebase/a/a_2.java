// Stand-in for Firebase Analytics, under the obfuscated names the project uses: a(Context) gives
// the instance, a(boolean) switches collection, a(long) and b(long) set the session durations,
// a(Activity, String, String) sets the current screen, a(String, Bundle) logs an event, a() asks
// for the app instance id. Events are kept in memory (getEvents) while collection is on.
package com.google.firebase.a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.b.b;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class a_2 {

    private static a_2 instance;

    private final List<Event> events = new CopyOnWriteArrayList<>();
    private volatile boolean collectionEnabled = true;

    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    public void a(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void a(long minimumSessionDurationMillis) {
    }

    public void b(long sessionTimeoutMillis) {
    }

    public void a(Activity activity, String screenName, String screenClassOverride) {
    }

    public void a(String name, Bundle params) {
        if (collectionEnabled) {
            events.add(new Event(name, params));
        }
    }

    /**
     * The stand-in has no instance id to give; the task completes successfully.
     */
    public b a() {
        return new b(true);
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
