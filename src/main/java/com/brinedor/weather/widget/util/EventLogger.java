/*
 * Writes each usage event as one info line under the EventLogger tag.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * Usage events go to Android's log.
 */
public class EventLogger {
    private static final String TAG = "EventLogger";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }
}
