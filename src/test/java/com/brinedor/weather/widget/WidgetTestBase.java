/*
 * Plays launcher and system for the widget on Robolectric, with native graphics so bitmaps hold
 * real pixels. placeWidget, send, startService and click each end in settle, which drains the main
 * looper and runs every queued service start or stop on one WeatherClientService controller,
 * recording each started action. Views are looked up afresh from the launcher each time, and
 * installMainApp decides what the main app will answer.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brinedor.temperature.weather.MainAppStub;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel.WeatherDailyInfo;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.host.LauncherAppWidgetManager;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

/** Plays the launcher and the system: places the widget, runs the service and delivers what is sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherAppWidgetManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class WidgetTestBase {
    /**
     * These must match the literal action strings in WeatherClientService, or starts fall through
     * its switch.
     */
    static final String PREFIX = "com.weather.widget.WeatherWidgetClockAir.";
    static final String REQUEST = "com.weather.widget.WeatherWidgetClockAirservice.REQUEST_WEATHER_DAT";

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow.extract returns the shadow that the Config installs for AppWidgetManager, which hosts
     * the widget and hands back its views.
     */
    protected final ShadowAppWidgetManager launcher = Shadow.extract(AppWidgetManager.getInstance(app));
    /** The actions that the service was started with. */
    protected final List<String> started = new ArrayList<>();
    /**
     * Null whenever the service is not running; settle creates and destroys it.
     */
    protected ServiceController<WeatherClientService> service;
    protected int widgetId;

    {
        // Each full update is inflated afresh, as from the system's cached views, and drops what
        // partial updates laid over the last one.
        launcher.setAlwaysRecreateViewsDuringUpdate(true);
    }

    /** 21.9 °C now, today 25.6 / 10.2, then four more days, the first below -17.8 °C. */
    protected static WeatherSetModel sample() {
        // The dt values are 86,400 seconds apart, one day each, so the rows fall on consecutive
        // weekdays.
        List<WeatherDailyInfo> days = List.of(new WeatherDailyInfo(1700000000L, 0, 25.6f, 10.2f),
                new WeatherDailyInfo(1700086400L, 15, -20.5f, -25.9f), new WeatherDailyInfo(1700172800L, 11, 18f, 9f),
                new WeatherDailyInfo(1700259200L, 16, 17f, 8f), new WeatherDailyInfo(1700345600L, 2, 16f, 7f));
        return new WeatherSetModel(new WeatherModel("Oslo", "Scattered clouds", 4, 21.9f), new WeatherDailyModel(days));
    }

    protected void installMainApp(WeatherSetModel model, WeatherConfig config) {
        MainAppStub.install(app, model, config);
    }

    protected void placeWidget() {
        // Settling lets the weather request that placing the widget starts run before the test
        // goes on.
        widgetId = launcher.createWidget(WidgetProvider.class, R.layout.weather_widget);
        settle();
    }

    protected void send(Intent intent) {
        app.sendBroadcast(intent);
        settle();
    }

    protected void startService(String action) {
        WeatherClientService.startAction(app, action);
        settle();
    }

    /** Delivers pending broadcasts and runs the service for each start or stop, until none is left. */
    protected void settle() {
        while (true) {
            // Idling first delivers pending broadcasts and posted work, which may queue more
            // service starts or stops.
            shadowOf(Looper.getMainLooper()).idle();
            Intent stopped = shadowOf(app).getNextStoppedService();
            Intent intent = shadowOf(app).getNextStartedService();
            // A stop is handled before a start from the same pass, so stop then start yields a
            // fresh service whose onCreate registers the screen receiver again.
            if (stopped != null && service != null) {
                service.destroy();
                service = null;
            }
            // Only with both queues empty after an idle is everything settled; each start may send
            // broadcasts or start services, hence the loop.
            if (intent == null && stopped == null) {
                return;
            }
            if (intent != null) {
                started.add(intent.getAction());
                // One controller serves every start until a stop, so onCreate runs once per
                // service life.
                if (service == null) {
                    service = Robolectric.buildService(WeatherClientService.class).create();
                }
                service.get().onStartCommand(intent, 0, 1);
            }
        }
    }

    protected View view(int id) {
        // Looked up on every call, because each full update inflates new views and a View held
        // across an update would be stale.
        return launcher.getViewFor(widgetId).findViewById(id);
    }

    protected String text(int id) {
        return ((TextView)view(id)).getText().toString();
    }

    protected void click(int id) {
        view(id).performClick();
        settle();
    }

    /** The packages of the activities started since the last call. */
    protected List<String> launched() {
        List<String> packages = new ArrayList<>();
        // Drains the queue of started activities; each intent must name a component, since the
        // package is read from it.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            packages.add(i.getComponent().getPackageName());
        }
        return packages;
    }
}
