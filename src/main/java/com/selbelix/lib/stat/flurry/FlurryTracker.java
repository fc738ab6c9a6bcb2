/*
 * Configures the Flurry agent through a lazily created singleton and forwards sessions, page views
 * and events to it. init builds the agent with a fixed key string, and startSession passes that
 * same key. The session and page-view calls catch any exception and print its stack trace. The two
 * event methods let exceptions propagate to the caller.
 */
package com.selbelix.lib.stat.flurry;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.selbelix.lib.stat.log.DebugLog;

import java.util.Map;

public class FlurryTracker {

    private static FlurryTracker instance;
    private static final String TAG = FlurryTracker.class.getSimpleName();

    public static FlurryTracker getInstance() {
        if (instance == null) {
            synchronized(FlurryTracker.class) {
                if (instance == null) {
                    instance = new FlurryTracker();
                }
            }
        }

        return instance;
    }

    /**
     * When enabled, logging uses level Log.INFO. Otherwise -1 means no level and logging is
     * switched off.
     */
    public void init(Context application, boolean enabled) {
        initWithKey(application, "YOUR_FLURRY_API_KEY", enabled, enabled ? Log.INFO : -1);
    }

    /**
     * Logging stays on only when enabled is true and the level is not -1; for example, enabled
     * true with level -1 switches it off again. Every call turns on pulse and uncaught-exception
     * capture and installs a session listener that does nothing.
     */
    public void initWithKey(Context application, String key, boolean enabled, final int logLevel) {
        FlurryAgent.Builder builder = new FlurryAgent.Builder();
        builder.withLogEnabled(enabled);

        if (enabled && logLevel != -1) {
            builder.withLogLevel(logLevel);
        } else {
            builder.withLogEnabled(false);
        }

        builder.withListener(new FlurryAgentListener() {
            @Override
            public void onSessionStarted() {

            }
        });
        builder.withPulseEnabled(true);
        builder.withCaptureUncaughtExceptions(true);
        builder.build(application, key);
    }

    public void startSession(Context context) {
        // This line is written only when DebugLog's flag is on.
        DebugLog.log(TAG, "flurry onStartSession");
        startSessionWithKey(context, "YOUR_FLURRY_API_KEY");
    }

    public void startSessionWithKey(Context context, String key) {
        try {
            FlurryAgent.onStartSession(context, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void endSession(Context context) {
        try {
            FlurryAgent.onEndSession(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackPageView() {
        try {
            FlurryAgent.onPageView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logEvent(String event, Map<String, String> params) {
        // A null map selects the overload that takes no parameters.
        if (params == null) {
            FlurryAgent.logEvent(event);
        } else {
            FlurryAgent.logEvent(event, params);
        }
    }

    public void logTimedEvent(String event, Map<String, String> params) {
        if (params != null) {
            // The true flag logs the event as a timed event.
            FlurryAgent.logEvent(event, params, true);
        } else {
            FlurryAgent.logEvent(event, true);
        }
    }

}
