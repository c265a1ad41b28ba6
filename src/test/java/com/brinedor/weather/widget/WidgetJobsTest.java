package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinedor.temperature.weather.MainAppStub;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/** One test for each job of the widget, through the receivers and the service as the manifest joins them. */
public class WidgetJobsTest extends WidgetTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
    }

    private boolean logged(String event) {
        return ShadowLog.getLogsForTag("EventLogger").stream().anyMatch(item -> item.msg.equals(event));
    }

    static Bitmap bitmap(View imageView) {
        return ((BitmapDrawable)((ImageView)imageView).getDrawable()).getBitmap();
    }

    /** Hands a package broadcast to the manifest's receiver, which Robolectric matches by action only. */
    protected void packageBroadcast(String action, String packageName) {
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        shadowOf(app).getReceiversForIntent(new Intent(action)).forEach(receiver -> receiver.onReceive(app, intent));
        settle();
    }

    @Test
    public void placingTheWidgetSchedulesRefreshAndStartsTheService() {
        placeWidget();
        assertTrue(logged("\u6dfb\u52a0\u684c\u9762\u5c0f\u90e8\u4ef6"));
        assertEquals(REQUEST, started.get(0));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).get(0) instanceof ScreenListenerReceiver);
    }

    @Test
    public void widgetUpdateDrawsTheMainAppsWeather() {
        installMainApp(sample(), new WeatherConfig(0));
        placeWidget();
        assertEquals("Oslo", text(R.id.city));
        assertTrue(started.contains(REQUEST));
    }

    @Test
    public void showWeatherDrawsCurrentWeatherAndThreeForecastRows() {
        placeWidget();
        assertEquals(View.VISIBLE, view(R.id.loading_error).getVisibility());
        installMainApp(null, new WeatherConfig(0));
        app.sendBroadcast(new Intent(PREFIX + "ACTION_UPDATE_WEATHER").putExtra("INTENT_KEY_DATA", sample()));
        settle();
        assertEquals(View.GONE, view(R.id.loading_error).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.relativeLayout).getVisibility());
        assertEquals("Scattered clouds", text(R.id.weather_des));
        assertEquals("25°", text(R.id.tv_max));
        assertEquals("10°", text(R.id.tv_min));
        assertNotNull(((ImageView)view(R.id.icon_weather)).getDrawable());
        assertTrue(bitmap(view(R.id.temp)).getWidth() > 1);
        ViewGroup rows = (ViewGroup)view(R.id.linearLayout);
        assertEquals(3, rows.getChildCount());
        assertEquals("-20°/-25°", ((android.widget.TextView)rows.getChildAt(0).findViewById(R.id.item_temp)).getText().toString());
        assertTrue(((android.widget.TextView)rows.getChildAt(0).findViewById(R.id.item_week)).getText().length() > 0);
    }

    @Test
    public void fetchBroadcastsTheMainAppsWeatherToTheWidget() {
        placeWidget();
        installMainApp(sample(), new WeatherConfig(0));
        com.brinedor.weather.widget.service.WeatherClientService.startAction(app, REQUEST);
        settle();
        assertEquals("Oslo", text(R.id.city));
    }

    @Test
    public void refreshButtonShowsTheSpinnerForFiveSeconds() throws InterruptedException {
        installMainApp(sample(), new WeatherConfig(0));
        placeWidget();
        started.clear();
        click(R.id.iv_refresh);
        assertEquals(list(PREFIX + "CLICK_REFRESH", REQUEST), started);
        assertEquals(View.INVISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        Thread.sleep(5500);
        assertEquals(View.VISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
    }

    @Test
    public void bodyClickLaunchesTheMainApp() {
        installMainApp(sample(), new WeatherConfig(0));
        placeWidget();
        launched();
        click(R.id.relativeLayout);
        assertEquals(list(MainAppStub.PACKAGE), launched());
    }

    @Test
    public void settingsClickLaunchesTheMainApp() {
        installMainApp(sample(), new WeatherConfig(0));
        placeWidget();
        launched();
        click(R.id.iv_setting);
        assertEquals(PREFIX + "CLICK_SETTING", started.get(started.size() - 1));
        assertEquals(list(MainAppStub.PACKAGE), launched());
    }

    @Test
    public void skinSetsTheBlurredStoredImageAsBackground() throws Exception {
        placeWidget();
        Bitmap stripes = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        stripes.eraseColor(Color.BLACK);
        for (int y = 0; y < 8; y++) {
            stripes.setPixel(4, y, Color.WHITE);
        }
        File file = new File(app.getFilesDir(), "skin.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            stripes.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.getSharedPreferences("weather_widget", Context.MODE_PRIVATE).edit()
                .putString("KEY_LASTEST_WIDGET_BACKGROUND", file.getPath()).commit();
        broadcast(PREFIX + "CLICK_SKIN");
        Bitmap background = bitmap(view(R.id.widget_background));
        assertEquals(8, background.getWidth());
        // Radius 2 spreads the white column over five: 255 / 5 on each of them.
        assertEquals(51, Color.red(background.getPixel(2, 4)));
        assertEquals(51, Color.red(background.getPixel(4, 4)));
        assertEquals(0, Color.red(background.getPixel(1, 4)));
    }

    @Test
    public void installingTheMainAppSwitchesToItsSettingsButtonAndLaunchesIt() {
        placeWidget();
        installMainApp(sample(), new WeatherConfig(0));
        started.clear();
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MainAppStub.PACKAGE);
        assertTrue(app.getSharedPreferences("weather_widget", Context.MODE_PRIVATE).getBoolean("first_installed", false));
        assertTrue(logged("\u6fc0\u6d3b\u5929\u6c14\u4e3bapp"));
        assertEquals(list(MainAppStub.PACKAGE), launched());
        assertEquals(list(REQUEST), started);
        click(R.id.iv_setting);
        assertEquals(PREFIX + "CLICK_SETTING", started.get(1));
    }

    @Test
    public void removingTheMainAppSwitchesBackToTheLogoButton() {
        installMainApp(sample(), new WeatherConfig(0));
        placeWidget();
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, MainAppStub.PACKAGE);
        assertTrue(logged("\u79fb\u9664\u4e3b\u5929\u6c14app"));
        started.clear();
        click(R.id.iv_setting);
        assertEquals(list(PREFIX + "CLICK_WIDGET"), started);
    }

    @Test
    public void screenOnSchedulesARefresh() {
        placeWidget();
        installMainApp(sample(), new WeatherConfig(0));
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals("Oslo", text(R.id.city));
    }

    @Test
    public void alarmTickRequestsWeather() throws Exception {
        placeWidget();
        started.clear();
        alarms().getNextScheduledAlarm().operation.send();
        settle();
        assertEquals(list(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, REQUEST), started);
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndTheAlarm() {
        placeWidget();
        launcher.getAppWidgetProviderFor(widgetId).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        settle();
        assertTrue(logged("\u79fb\u9664\u684c\u9762\u5c0f\u90e8\u4ef6"));
        assertNull(service);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
        assertNull(alarms().getNextScheduledAlarm());
    }
}
