/*
 * Tells whether any WidgetProvider instance is currently placed, by asking AppWidgetManager for
 * its widget ids.
 */
package com.brinedor.weather.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.brinedor.weather.widget.receiver.WidgetProvider;

public class AppState {
    /**
     * True while at least one widget instance is on the home screen.
     */
    public static boolean isEnabled() {
        // Needs App.onCreate to have run first, since App.getInstance is null before that.
        App app = App.getInstance();
        int[] ids = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, WidgetProvider.class));
        return ids != null && ids.length > 0;
    }
}
