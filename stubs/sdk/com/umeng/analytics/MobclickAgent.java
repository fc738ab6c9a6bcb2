// Stand-in for Umeng's analytics agent: onEvent logs an event, onEventValue one with a value,
// onResume starts a session, onPause ends it. Events are kept in memory (getEvents).
package com.umeng.analytics;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobclickAgent {

    private static final List<Event> events = new CopyOnWriteArrayList<>();

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        events.add(new Event(eventId, params, null));
    }

    public static void onEvent(Context context, String eventId) {
        events.add(new Event(eventId, null, null));
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> params, int value) {
        events.add(new Event(eventId, params, value));
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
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
