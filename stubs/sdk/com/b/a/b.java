// Stand-in for the event SDK the project calls as com.b.a.b (obfuscated): a(Context, String, Map)
// and a(Context, String) log an event, a(Context, String, Map, int) one with a value, b(Context)
// starts a session (on resume), a(Context) ends it (on pause). Events are kept in memory
// (getEvents).
package com.b.a;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class b {

    private static final List<Event> events = new CopyOnWriteArrayList<>();

    public static void a(Context context, String eventId, Map<String, String> params) {
        events.add(new Event(eventId, params, null));
    }

    public static void a(Context context, String eventId) {
        events.add(new Event(eventId, null, null));
    }

    public static void a(Context context, String eventId, Map<String, String> params, int value) {
        events.add(new Event(eventId, params, value));
    }

    public static void b(Context context) {
    }

    public static void a(Context context) {
    }

    public static List<Event> getEvents() {
        return events;
    }

    public static class Event {

        public final String id;
        public final Map<String, String> params;
        /** Null for an event without a value. */
        public final Integer value;

        Event(String id, Map<String, String> params, Integer value) {
            this.id = id;
            this.params = params;
            this.value = value;
        }
    }
}
