package com.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Analytics events. They are written to the log; params may be null.
 */
public class EventLogger {

    public static void logEvent(Context context, String event, Map<String, Object> params) {
        Log.i("EventLogger", params == null ? event : event + " " + params);
    }
}
