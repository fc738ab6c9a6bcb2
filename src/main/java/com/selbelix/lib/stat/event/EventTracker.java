/*
 * Wraps the Umeng MobclickAgent. It logs events with or without a property map, and valued events
 * whose number is passed as type. It also maps session start and end to onResume and onPause.
 */
package com.selbelix.lib.stat.event;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class EventTracker {

    public static void track(@NonNull Context context, String eventId, @Nullable Map<String, String> props) {
        // A null map selects the overload that takes no properties.
        if (props != null) {
            MobclickAgent.onEvent(context, eventId, props);
        } else {
            MobclickAgent.onEvent(context, eventId);
        }
    }

    public static void trackWithType(@NonNull Context context, String eventId, @Nullable Map<String, String> props, int type) {
        MobclickAgent.onEventValue(context, eventId, props, type);
    }

    public static void startSession(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void endSession(Context context) {
        MobclickAgent.onPause(context);
    }

}
