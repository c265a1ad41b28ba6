/*
 * A started service that turns widget and system actions into work, one action per start,
 * dispatched in onStartCommand. A weather request is fetched through WeatherDataManager and
 * broadcast back as an update; alarm ticks and refresh clicks go on to WidgetProvider; body and
 * settings clicks open the main app. From onCreate to onDestroy it keeps a screen receiver
 * registered.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;

/**
 * Takes the widget's clicks, the repeating alarm and weather requests, and listens for the screen
 * while it runs.
 */
public class WeatherClientService extends Service {
    private ScreenListenerReceiver screenListener;

    public static void startAction(Context context, String action) {
        // Each call delivers one more onStartCommand; only the first also creates the service.
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SCREEN_ON and SCREEN_OFF reach only receivers registered at run time.
        screenListener = new ScreenListenerReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenListener, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenListener);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from restarting the service with a null intent, yet a
        // null intent or action is still ignored here.
        final String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }
        switch (action) {
        case "com.weather.widget.WeatherWidgetClockAirservice.REQUEST_WEATHER_DAT":
            WeatherSetModel model = WeatherDataManager.getInstance(this).getWeatherSetModel();
            // With no main app or no data the model is null, and nothing is broadcast.
            if (model != null) {
                sendBroadcast(new Intent("com.weather.widget.WeatherWidgetClockAir.ACTION_UPDATE_WEATHER")
                        .putExtra("INTENT_KEY_DATA", model));
            }
            break;
        case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
        case "com.weather.widget.WeatherWidgetClockAir.CLICK_REFRESH":
            WidgetProvider.sendBroadcastAction(this, action);
            break;
        case "com.weather.widget.WeatherWidgetClockAir.CLICK_WIDGET":
        case "com.weather.widget.WeatherWidgetClockAir.CLICK_SETTING":
            // A fresh WidgetProvider is made only to reach openMainApp; both clicks share this
            // path.
            new WidgetProvider().openMainApp(this);
            break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
