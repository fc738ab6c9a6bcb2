package com.selbelix.lib.stat.event;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * Static wrapper. Context must be non-null.
 */
public class EventTracker {

    public static void track(@NonNull Context context, String eventId, @Nullable Map<String, String> props) {
        // A null props map selects the overload without properties.
        if (props != null) {
            com.b.a.b.a(context, eventId, props);
        } else {
            com.b.a.b.a(context, eventId);
        }
    }

    public static void trackWithType(@NonNull Context context, String eventId, @Nullable Map<String, String> props, int type) {
        com.b.a.b.a(context, eventId, props, type);
    }

    public static void startSession(Context context) {
        com.b.a.b.b(context);
    }

    public static void endSession(Context context) {
        com.b.a.b.a(context);
    }

}
