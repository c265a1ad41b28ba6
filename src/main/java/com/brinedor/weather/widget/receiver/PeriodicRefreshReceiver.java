/*
 * Keeps weather data fresh on a fixed schedule. scheduleRefresh asks WeatherClientService for data
 * at once, then sets an inexact repeating alarm every 30 minutes that delivers
 * PERIODIC_ALARM_ACTION to that service. cancelRefresh removes the alarm by rebuilding an equal
 * PendingIntent. onReceive turns PERIODIC_ALARM_ACTION into a data request, but only when
 * AppState.isEnabled() and a network is available.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.NetworkState;
import com.brinedor.weather.widget.AppState;
import com.brinedor.weather.widget.service.WeatherClientService;

public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.WeatherWidgetClockAir.receiver.action.widget.PERIODIC_ALARM";
    public static final int ONE_SECOND_MS = 1000;
    public static final int ONE_MINUTE_MS = 60 * ONE_SECOND_MS;
    /**
     * 3,600,000 ms; the schedule below uses 30 * ONE_MINUTE_MS = 1,800,000 ms for both the first
     * delay and the interval.
     */
    public static final int ONE_HOUR_MS = 60 * ONE_MINUTE_MS;
    public static final long DEFAULT_DELAY_US = 1_000_000L;

    public PeriodicRefreshReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppState.isEnabled() || !NetworkState.isNetworkAvailable(context) || intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
        case PERIODIC_ALARM_ACTION:
            WeatherClientService.startAction(context, "com.weather.widget.WeatherWidgetClockAirservice.REQUEST_WEATHER_DAT");
            break;
        }
    }

    public static void scheduleRefresh(Context context) {
        if (!AppState.isEnabled()) {
            return;
        }
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        WeatherClientService.startAction(context, "com.weather.widget.WeatherWidgetClockAirservice.REQUEST_WEATHER_DAT");
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first drops any alarm already set with an equal intent (same component and
        // action), so repeated calls reset the 30-minute cycle instead of stacking alarms.
        am.cancel(pendingIntent);
        // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device; being inexact,
        // the system may shift each firing to batch it with other alarms.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 30 * ONE_MINUTE_MS, 30 * ONE_MINUTE_MS, pendingIntent);
    }

    public static void cancelRefresh(Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT discards any existing PendingIntent for this intent and builds a new
        // one; am.cancel then removes alarms whose intent equals it.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
    }

}
