/*
 * Checks each widget behaviour end to end through WidgetTestBase: a test places the widget, sends
 * broadcasts, clicks views or fires the alarm, then reads the launcher's current view, the started
 * service actions, the log, the alarms and the launched activities. The second group pins the
 * rules: first install only, the ten-minute screen-on gap, truncation toward zero, the icon
 * fallback, and the drops without widget, network, config or main app.
 */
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
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.temperature.weather.MainAppStub;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** One test for each thing the widget does, then the rules that it rests on. */
public class WidgetTest extends WidgetTestBase {
    static final String PERIODIC = PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION;

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * ShadowLog keeps every log line, so an event counts when any entry under the tag matches it
     * exactly.
     */
    private boolean logged(String event) {
        return ShadowLog.getLogsForTag("EventLogger").stream().anyMatch(item -> item.msg.equals(event));
    }

    /**
     * Assumes the image was set as a bitmap; any other drawable type would fail the cast.
     */
    private Bitmap bitmap(int id) {
        return ((BitmapDrawable)((ImageView)view(id)).getDrawable()).getBitmap();
    }

    private String row(int index, int id) {
        return ((TextView)((ViewGroup)view(R.id.linearLayout)).getChildAt(index).findViewById(id)).getText().toString();
    }

    /**
     * Sends the update broadcast directly, so the sample reaches the widget without the service or
     * the main app.
     */
    private void showWeather() {
        send(new Intent(PREFIX + "ACTION_UPDATE_WEATHER").putExtra("INTENT_KEY_DATA", sample()));
    }

    private List<Object> screenListeners() {
        return List.copyOf(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
    }

    /** Hands a package broadcast to the manifest's receiver, which Robolectric matches by action alone. */
    private void packageBroadcast(String action, String packageName) {
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        shadowOf(app).getReceiversForIntent(new Intent(action)).forEach(receiver -> receiver.onReceive(app, intent));
        settle();
    }

    private SharedPreferences.Editor prefs() {
        // The same file that PrefsHelper uses; callers commit so the value is stored before the
        // next broadcast.
        return app.getSharedPreferences("weather_widget", Context.MODE_PRIVATE).edit();
    }

    private void storeSkin(String path) {
        prefs().putString("KEY_LASTEST_WIDGET_BACKGROUND", path).commit();
        // The broadcast follows the write, so the widget meets the new path when it handles
        // CLICK_SKIN.
        send(new Intent(PREFIX + "CLICK_SKIN"));
    }

    @Test
    public void placingTheWidgetSchedulesRefreshAndStartsTheService() {
        placeWidget();
        // A usage event reached the EventLogger tag, and the first action the service received was
        // the weather request.
        assertTrue(logged("\u6dfb\u52a0\u684c\u9762\u5c0f\u90e8\u4ef6"));
        assertEquals(REQUEST, started.get(0));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // Thirty minutes, 1,800,000 ms, on the elapsed clock, waking the device.
        assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // A screen receiver exists only while the service runs, so this also shows the service was
        // created.
        assertTrue(screenListeners().get(0) instanceof ScreenListenerReceiver);
    }

    @Test
    public void widgetUpdateDrawsTheMainAppsWeather() {
        installMainApp(sample(), new WeatherConfig(0));
        // No settle here, so no service runs: the city shown comes from the update pass alone.
        widgetId = launcher.createWidget(WidgetProvider.class, R.layout.weather_widget);
        assertEquals("Oslo", text(R.id.city));
    }

    @Test
    public void showWeatherDrawsCurrentWeatherAndAtMostThreeForecastRows() {
        placeWidget();
        assertEquals(View.VISIBLE, view(R.id.loading_error).getVisibility());
        // A config is needed to draw, but the null model keeps any fetch from supplying weather,
        // so only the broadcast below does.
        installMainApp(null, new WeatherConfig(0));
        showWeather();
        assertEquals(View.GONE, view(R.id.loading_error).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.relativeLayout).getVisibility());
        assertEquals("Scattered clouds", text(R.id.weather_des));
        assertNotNull(((ImageView)view(R.id.icon_weather)).getDrawable());
        assertTrue(bitmap(R.id.temp).getWidth() > 1);
        assertEquals("25°", text(R.id.tv_max));
        assertEquals("10°", text(R.id.tv_min));
        // Five days in the sample give three rows; row 0 is the second day, since today fills
        // tv_max and tv_min as 25 and 10.
        assertEquals(3, ((ViewGroup)view(R.id.linearLayout)).getChildCount());
        // -20.5 and -25.9 give -20 and -25, truncated toward zero rather than rounded down.
        assertEquals("-20°/-25°", row(0, R.id.item_temp));
        assertTrue(row(0, R.id.item_week).length() > 0);
    }

    @Test
    public void fetchBroadcastsTheMainAppsWeatherToTheWidget() {
        placeWidget();
        installMainApp(sample(), new WeatherConfig(0));
        // The request fetches from the main app and broadcasts the update, which settle then
        // delivers to the widget.
        startService(REQUEST);
        assertEquals("Oslo", text(R.id.city));
    }

    @Test
    public void refreshButtonShowsTheSpinnerForFiveSeconds() throws InterruptedException {
        installMainApp(sample(), new WeatherConfig(0));
        placeWidget();
        // The fetch finds no weather, so the spinner stays over the weather shown until the timer.
        installMainApp(null, new WeatherConfig(0));
        started.clear();
        click(R.id.iv_refresh);
        // The click starts the service with CLICK_REFRESH, which in turn leads to a weather
        // request.
        assertEquals(List.of(PREFIX + "CLICK_REFRESH", REQUEST), started);
        assertEquals(View.INVISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertEquals("Oslo", text(R.id.city));
        // Polls in real time, up to 10 s in 100 ms steps, so the test ends as soon as the spinner
        // is gone.
        for (int waited = 0; waited < 10000 && view(R.id.progress).getVisibility() != View.GONE; waited += 100) {
            Thread.sleep(100);
        }
        assertEquals(View.VISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
    }

    @Test
    public void bodyClickLaunchesTheMainApp() {
        installMainApp(sample(), new WeatherConfig(0));
        placeWidget();
        click(R.id.relativeLayout);
        assertEquals(List.of(MainAppStub.PACKAGE), launched());
    }

    @Test
    public void settingsClickLaunchesTheMainApp() {
        installMainApp(sample(), new WeatherConfig(0));
        placeWidget();
        click(R.id.iv_setting);
        assertEquals(PREFIX + "CLICK_SETTING", started.get(started.size() - 1));
        assertEquals(List.of(MainAppStub.PACKAGE), launched());
    }

    @Test
    public void skinSetsTheBlurredStoredImageAsBackground() throws Exception {
        installMainApp(sample(), new WeatherConfig(0));
        placeWidget();
        // An 8 by 8 black image with one white column at x = 4 makes the blur easy to measure.
        Bitmap stripe = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        stripe.eraseColor(Color.BLACK);
        for (int y = 0; y < 8; y++) {
            stripe.setPixel(4, y, Color.WHITE);
        }
        File file = new File(app.getFilesDir(), "skin.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            stripe.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        storeSkin(file.getPath());
        showWeather();
        Bitmap background = bitmap(R.id.widget_background);
        assertEquals(8, background.getWidth());
        // Radius 2 spreads the white column over five, 255 / 5 each.
        assertEquals(51, Color.red(background.getPixel(2, 4)));
        // At (4,4) the window spans x 2 to 6, a 5 by 5 block holding five white pixels: 1275 / 25
        // = 51.
        assertEquals(51, Color.red(background.getPixel(4, 4)));
        // At (1,4) the window ends at x 3, short of the white column.
        assertEquals(0, Color.red(background.getPixel(1, 4)));
    }

    @Test
    public void installingTheMainAppSwitchesToItsSettingsButtonAndLaunchesIt() {
        placeWidget();
        // The main app is in place before its install broadcast arrives, as it would be on a
        // device.
        installMainApp(sample(), new WeatherConfig(0));
        started.clear();
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MainAppStub.PACKAGE);
        assertTrue(logged("\u6fc0\u6d3b\u5929\u6c14\u4e3bapp"));
        assertEquals(List.of(MainAppStub.PACKAGE), launched());
        assertEquals(List.of(REQUEST), started);
        click(R.id.iv_setting);
        assertEquals(PREFIX + "CLICK_SETTING", started.get(1));
    }

    @Test
    public void removingTheMainAppSwitchesBackToTheLogoButton() {
        installMainApp(sample(), new WeatherConfig(0));
        placeWidget();
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, MainAppStub.PACKAGE);
        assertTrue(logged("\u79fb\u9664\u4e3b\u5929\u6c14app"));
        assertEquals("Oslo", text(R.id.city));
        started.clear();
        click(R.id.iv_setting);
        // Without the main app the same button starts the service with CLICK_WIDGET instead of
        // CLICK_SETTING.
        assertEquals(List.of(PREFIX + "CLICK_WIDGET"), started);
    }

    @Test
    public void screenOnFetchesTheMainAppsWeather() {
        placeWidget();
        installMainApp(sample(), new WeatherConfig(0));
        // SCREEN_ON reaches the receiver that the running service registered.
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals("Oslo", text(R.id.city));
    }

    @Test
    public void alarmTickRequestsWeather() throws Exception {
        placeWidget();
        started.clear();
        // Fires the alarm's PendingIntent as the system would at each interval.
        alarms().getNextScheduledAlarm().operation.send();
        settle();
        // The tick starts the service with the alarm action, which then leads to a weather
        // request.
        assertEquals(List.of(PERIODIC, REQUEST), started);
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndTheAlarm() {
        placeWidget();
        // Delivered straight to the provider, as the system does when the last instance is
        // removed.
        launcher.getAppWidgetProviderFor(widgetId).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // settle carries out the stop that follows, destroying the service and with it the screen
        // receiver.
        settle();
        assertTrue(logged("\u79fb\u9664\u684c\u9762\u5c0f\u90e8\u4ef6"));
        assertNull(service);
        assertTrue(screenListeners().isEmpty());
        assertNull(alarms().getNextScheduledAlarm());
    }

    // The rules that the widget rests on.

    @Test
    public void onlyTheFirstInstallOfTheMainAppActs() {
        placeWidget();
        installMainApp(sample(), new WeatherConfig(0));
        started.clear();
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        assertTrue(started.isEmpty());
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MainAppStub.PACKAGE);
        // The first install of the main app launches it once; launched also drains the queue, so
        // the repeat below must add nothing.
        assertEquals(1, launched().size());
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MainAppStub.PACKAGE);
        assertEquals(1, started.size());
        assertTrue(launched().isEmpty());
    }

    @Test
    public void screenOnActsOnceInTenMinutesAndSpinsWithoutTheMainApp() {
        placeWidget();
        // Even without the main app, screen-on still starts work and shows the spinner.
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        started.clear();
        // A last screen-on 540,000 ms ago falls inside the ten-minute gap, so nothing starts.
        prefs().putLong("screen_on", System.currentTimeMillis() - 9 * 60000L).commit();
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(started.isEmpty());
        // At 600,000 ms the gap has passed and a weather request starts.
        prefs().putLong("screen_on", System.currentTimeMillis() - 10 * 60000L).commit();
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(List.of(REQUEST), started);
    }

    @Test
    public void fahrenheitTruncatesTowardZero() {
        installMainApp(sample(), new WeatherConfig(1));
        placeWidget();
        // 25.6 °C is 78.08 °F and 10.2 °C is 50.36 °F, cut to 78 and 50.
        assertEquals("78°", text(R.id.tv_max));
        assertEquals("50°", text(R.id.tv_min));
        // -20.5 and -25.9 °C give -4.9 and -14.62 °F, truncated toward zero to -4 and -14.
        assertEquals("-4°/-14°", row(0, R.id.item_temp));
    }

    @Test
    public void unknownIconIdShowsClear() {
        assertEquals(R.mipmap.clear, new WidgetProvider().getWeatherIconRes(20));
    }

    @Test
    public void alarmTickIsDroppedWithoutAWidgetOrANetwork() {
        // With no widget placed, the tick goes no further than the service.
        startService(PERIODIC);
        assertEquals(List.of(PERIODIC), started);
        placeWidget();
        // Now a widget exists but no network is active, and the tick is still dropped.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        started.clear();
        startService(PERIODIC);
        assertEquals(List.of(PERIODIC), started);
    }

    @Test
    public void nothingIsDrawnWithoutAConfig() {
        installMainApp(sample(), null);
        placeWidget();
        // Even with the update broadcast, a null config leaves the error view showing.
        showWeather();
        assertEquals(View.VISIBLE, view(R.id.loading_error).getVisibility());
    }

    @Test
    public void withoutTheMainAppNothingIsFetchedOrLaunched() {
        // No main app yet, so WeatherDataManager answers null and the click launches nothing.
        startService(REQUEST);
        startService(PREFIX + "CLICK_WIDGET");
        installMainApp(null, new WeatherConfig(0));
        startService(REQUEST);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertTrue(launched().isEmpty());
    }

    @Test
    public void emptySkinLeavesTheBackground() {
        placeWidget();
        storeSkin("");
        assertNull(((ImageView)view(R.id.widget_background)).getDrawable());
    }
}
