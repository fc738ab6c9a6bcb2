// Stand-in for Flurry's FlurryAgent and its Builder. Events are kept in memory (getEvents).
// Sessions nest: the listener hears of one at the first onStartSession since as many
// onEndSession calls.
package com.flurry.android;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * logEvent appends to one static list, with null params or untimed where these are omitted. build
 * keeps only the listener, which onStartSession calls when the count rises from 0 to 1. Unlike
 * Flurry, onPageView records nothing here.
 */
public class FlurryAgent {

    private static final List<Event> events = new CopyOnWriteArrayList<>();
    private static FlurryAgentListener listener;
    private static int openSessions;

    public static synchronized void onStartSession(Context context, String apiKey) {
        openSessions++;
        if (openSessions == 1 && listener != null) {
            listener.onSessionStarted();
        }
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) openSessions--;
    }

    public static void onPageView() {
    }

    public static void logEvent(String name) {
        events.add(new Event(name, null, false));
    }

    public static void logEvent(String name, Map<String, String> params) {
        events.add(new Event(name, params, false));
    }

    public static void logEvent(String name, Map<String, String> params, boolean timed) {
        events.add(new Event(name, params, timed));
    }

    public static void logEvent(String name, boolean timed) {
        events.add(new Event(name, null, timed));
    }

    public static List<Event> getEvents() {
        return events;
    }

    public static class Event {

        public final String name;
        public final Map<String, String> params;
        public final boolean timed;

        Event(String name, Map<String, String> params, boolean timed) {
            this.name = name;
            this.params = params;
            this.timed = timed;
        }
    }

    /**
     * Only the listener matters to the stand-in; the other options change nothing here.
     */
    public static class Builder {

        private FlurryAgentListener listener;

        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPulseEnabled(boolean enabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public void build(Context context, String apiKey) {
            synchronized (FlurryAgent.class) {
                FlurryAgent.listener = listener;
            }
        }
    }
}
