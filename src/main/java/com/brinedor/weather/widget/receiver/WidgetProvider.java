/*
 * Draws and maintains the home-screen weather widget with RemoteViews. Custom action broadcasts,
 * sent by the receivers through sendBroadcastAction, drive it: new weather data is rendered by
 * updateWidget, the corner button switches between a settings icon and a logo as the main app is
 * installed or removed, the stored background is reapplied, and a refresh spinner is shown for
 * five seconds. The lifecycle callbacks start the periodic refresh when instances exist and stop
 * the service and alarm when the last one goes. Each click reaches WeatherClientService through a
 * PendingIntent whose action names the click.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.DateUtil;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.FontUtil;
import com.brinedor.weather.widget.util.NetworkState;
import com.brinedor.weather.widget.util.PrefsHelper;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Set once updateWidget accepts a model with weather data; while false, onUpdate draws the
     * cached model. It lives on this receiver instance only.
     */
    private boolean weatherLoaded = false;
    /**
     * Holds the background string last read by applyBackground; nothing else reads it.
     */
    private String latestWidgetBackground;
    /**
     * Sends an implicit broadcast carrying only the action; any exception is printed and dropped
     * so callers carry on.
     */
    public static void sendBroadcastAction(Context context, String action) {
        Intent intent = new Intent(action);
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override public void onReceive(Context context, Intent intent) {
        // super runs first so the standard widget broadcasts reach onUpdate, onEnabled, onDeleted
        // and onDisabled; actions not listed below pass through the switch untouched.
        super.onReceive(context, intent);
        switch (intent.getAction()) {
        case "com.weather.widget.WeatherWidgetClockAir.ACTION_UPDATE_WEATHER":
            // The WeatherSetModel travels under INTENT_KEY_DATA; the -1 id does not matter because
            // updateWidget redraws every instance through the ComponentName.
            updateWidget(context, -1, intent.getParcelableExtra("INTENT_KEY_DATA"));
            break;
        case "com.weather.widget.WeatherWidgetClockAir.INSTALLED_MAINAPP":
            // The main app is now present: show the settings icon and bind the body click.
            showSettingButton(context);
            setClickIntent(context);
            break;
        case "com.weather.widget.WeatherWidgetClockAir.CLICK_SKIN":
            applyBackground(context);
            break;
        case "com.weather.widget.WeatherWidgetClockAir.REMOVE_MAINAPP":
            EventLogger.logEvent("\u79fb\u9664\u4e3b\u5929\u6c14app");
            // Back to the logo icon and the fallback body click.
            showLogoButton(context);
            setFallbackClickIntent(context);
            break;
        case "com.weather.widget.WeatherWidgetClockAir.CLICK_REFRESH":
            EventLogger.logEvent("\u70b9\u51fb\u5237\u65b0\u6309\u94ae");
            // Only the spinner is shown here; scheduleRefresh inside showRefreshing asks for fresh
            // data.
            showRefreshing(context);
            break;
        }
    }

    private void applyBackground(Context context) {
        // A null or empty stored value leaves the current background unchanged; otherwise the
        // string is decoded to a bitmap, blurred with a factor of 2 and pushed as a partial
        // update.
        latestWidgetBackground = PrefsHelper.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        if (latestWidgetBackground != null && !latestWidgetBackground.equals("")) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            remoteViews.setImageViewBitmap(R.id.widget_background, BitmapUtil.blur(BitmapUtil.decodeBitmap(latestWidgetBackground), 2));
            ComponentName cn = new ComponentName(context, WidgetProvider.class);
            partiallyUpdate(context, cn, remoteViews);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Runs on every update broadcast, asking for data at once and restarting the 30-minute
        // cycle.
        PeriodicRefreshReceiver.scheduleRefresh(context);
        // Draws the cached model so the widget is not empty before a network result; a null cache
        // leaves it as is until ACTION_UPDATE_WEATHER arrives.
        if (!weatherLoaded) {
            WeatherSetModel model = WeatherDataManager.getInstance(context).getWeatherSetModel();
            if (model != null) {
                updateWidget(context, 0, model);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Called when the first instance is added; logs an event and starts the schedule.
        EventLogger.logEvent("\u6dfb\u52a0\u684c\u9762\u5c0f\u90e8\u4ef6");
        PeriodicRefreshReceiver.scheduleRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        EventLogger.logEvent("\u79fb\u9664\u684c\u9762\u5c0f\u90e8\u4ef6");
        // Called when the last instance goes: the service is stopped and the alarm cancelled
        // before the base class runs.
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelRefresh(context);
        super.onDisabled(context);
    }

    private void showRefreshing(Context context) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        // INVISIBLE keeps the icon's space in the layout, unlike GONE used for the progress view
        // on restore.
        remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);
        // Triggers the actual data request and restarts the 30-minute cycle.
        PeriodicRefreshReceiver.scheduleRefresh(context);
        // Restore the refresh button after five seconds
        final Timer timer = new Timer();
        // Timer runs the task on its own background thread; new views are built inside because the
        // outer ones were already sent, and timer.cancel ends that thread after this single run.
        TimerTask timerTask = new TimerTask() {
            public void run() {
                final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                ComponentName cn = new ComponentName(context, WidgetProvider.class);
                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress, View.GONE);
                partiallyUpdate(context, cn, remoteViews);
                timer.cancel();
            }
        };
        timer.schedule(timerTask, 5000L);
        // The spinner goes out right after the task is scheduled; the task pushes the restore 5000
        // ms later.
        partiallyUpdate(context, cn, remoteViews);
    }

    /**
     * Redraws all instances from the model: current conditions, today's high and low, and up to
     * three more daily rows. It returns without drawing if the model, its WeatherModel or the
     * app's WeatherConfig is null; weatherLoaded is already true when the config check runs.
     */
    public void updateWidget(Context context, int appWidgetId, WeatherSetModel model) {
        if (model == null)
            return;
        WeatherModel weatherModel = model.getWeatherModel();
        if (weatherModel == null)
            return;
        weatherLoaded = true;
        WeatherConfig config = App.getInstance().getWeatherConfig();
        if(config ==null){
            return;
        }
        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // Show the weather content and hide the loading error view.
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE);

        remoteViews.setTextViewText(R.id.city, weatherModel.getCity());

        remoteViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());

        // The temperature is drawn as a bitmap because RemoteViews cannot set a custom Typeface on
        // a TextView; tempSize is the widget_sp dimension in pixels.
        int tempSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        remoteViews.setImageViewResource(R.id.icon_weather,getWeatherIconRes(weatherModel.getWeatherIconID()));
        // Unit 0 reads the Celsius fields, any other value the Fahrenheit ones. The int cast
        // truncates toward zero: 23.7 shows as 23° and -0.6 as 0°.
        if (config.getTemperatureUnit() == 0){
            remoteViews.setImageViewBitmap(R.id.temp, BitmapUtil.textToBitmap(context, String.format(Locale.ENGLISH,"%d°", (int)weatherModel.getCurrentTemp()), FontUtil.getTempTypeface(), tempSize, Color.WHITE));
        }else {
            remoteViews.setImageViewBitmap(R.id.temp, BitmapUtil.textToBitmap(context, String.format(Locale.ENGLISH,"%d°", (int)weatherModel.getCurrentTempFah()), FontUtil.getTempTypeface(), tempSize, Color.WHITE));
        }
        // bindButtons puts the refresh click on this RemoteViews.
        bindButtons(context, remoteViews);
        WeatherDailyModel daily = model.getDailyModel();

        if (daily != null && daily.getWeathers() != null) {
            List<WeatherDailyModel.WeatherDailyInfo> infoList;
            // At most four daily entries are used: with seven, indices 0-3 are taken, index 0
            // fills the high/low line and 1-3 become rows. With one entry only the high/low line
            // is set and no rows are added.
            if (daily.getWeathers().size() > 4) {
                infoList = daily.getWeathers().subList(0, 4);
            } else {
                infoList = daily.getWeathers();
            }
            // addView appends, so clearing first keeps rows from piling up across updates.
            remoteViews.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < infoList.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo info = infoList.get(i);
                if (i == 0) {
                    if (config.getTemperatureUnit() == 0){
                        remoteViews.setTextViewText(R.id.tv_max, String.format(Locale.ENGLISH,"%d°",(int)info.getTempMax()));
                        remoteViews.setTextViewText(R.id.tv_min, String.format(Locale.ENGLISH,"%d°",(int)info.getTempMin()));
                    }else {
                        remoteViews.setTextViewText(R.id.tv_max, String.format(Locale.ENGLISH,"%d°",(int)info.getTempMaxFah()));
                        remoteViews.setTextViewText(R.id.tv_min, String.format(Locale.ENGLISH, "%d°",(int)info.getTempMinFah()));
                    }

                } else {
                    // Each later day is an item layout added to linearLayout, showing max/min in
                    // the chosen unit, the weekday from getDt() and its icon.
                    RemoteViews itemViews = new RemoteViews(context.getPackageName(), R.layout.item);
                    if (config.getTemperatureUnit() == 0)
                        itemViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°",(int)(info.getTempMax() ),(int)(info.getTempMin())));
                    else
                        itemViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°",(int)(info.getTempMaxFah() ),(int)(info.getTempMinFah())));

                    itemViews.setTextViewText(R.id.item_week, DateUtil.getWeekDay(info.getDt()));
                    itemViews.setImageViewResource(R.id.item_weather,getWeatherIconRes(info.getWeatherIconID()));
                    remoteViews.addView(R.id.linearLayout, itemViews);
                }
            }
        }
        // Replaces the whole widget on every instance with these views.
        AppWidgetManager.getInstance(context).updateAppWidget(cn, remoteViews);
        // The full update above replaces what was pushed before it, so the background, the setting
        // icon and the body click go again as partial updates on top of it.
        applyBackground(context);
        bindButtons(context, remoteViews);
    }

    // 未知的图标编号使用晴天图标
    public int getWeatherIconRes(int icon){
        int res = R.mipmap.clear;
        switch (icon){
            case 1:
                res = R.mipmap.nt_clear;
                break;
            case 2:
                res = R.mipmap.fewclouds;
                break;
            case 3:
                res = R.mipmap.nt_fewclouds;
                break;
            case 4:
                res = R.mipmap.scatteredclouds;
                break;
            case 5:
                res = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                res = R.mipmap.brokenclouds;
                break;
            case 7:
                res = R.mipmap.brokenclouds;
                break;
            case 8:
                res = R.mipmap.fog;
                break;
            case 9:
                res = R.mipmap.fog;
                break;
            case 10:
                res = R.mipmap.hazy;
                break;
            case 11:
                res = R.mipmap.rain;

                break;
            case 12:
                res = R.mipmap.rain;
                break;
            case 13:
                res = R.mipmap.rain;
                break;
            case 14:
                res = R.mipmap.rain;
                break;
            case 15:
                res = R.mipmap.snow;
                break;
            case 16:
                res = R.mipmap.tstorms;
                break;
            case 17:
                res = R.mipmap.snow;
                break;
            case 18:
                res = R.mipmap.snow;
                break;
            case 19:
                res = R.mipmap.rain;
                break;
        }
        return res;
    }

    /**
     * Starts the main app's launcher activity; NEW_TASK is needed to start an activity from a
     * non-activity context, and CLEAR_TOP with SINGLE_TOP reuses an existing instance on top of
     * the stack. Failures, including a package with no launch intent, are printed and dropped.
     */
    public void openMainApp(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            Intent launchIntent = pm.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 主程序没有安装或刚移除时，显示 logo 按钮
     */
    public void showLogoButton(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // The logo click uses the same CLICK_WIDGET service intent and request code as the body
        // click, so both resolve to one PendingIntent that FLAG_UPDATE_CURRENT reuses.
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            remoteViews.setOnClickPendingIntent(R.id.iv_setting,
                    PendingIntent.getService(context, 0,
                            new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherWidgetClockAir.CLICK_WIDGET"),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        partiallyUpdate(context, cn, remoteViews);
    }

    /**
     * 主程序已安装时，显示设置按钮
     */
    public void showSettingButton(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // The settings click sends CLICK_SETTING to WeatherClientService.
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        remoteViews.setOnClickPendingIntent(R.id.iv_setting,
                PendingIntent.getService(context, 0,
                        new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherWidgetClockAir.CLICK_SETTING"),
                        PendingIntent.FLAG_UPDATE_CURRENT));

        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        partiallyUpdate(context, cn, remoteViews);
    }

    /**
     * Builds the same CLICK_WIDGET PendingIntent as setClickIntent; the only difference is that
     * exceptions here are caught and printed.
     */
    public void setFallbackClickIntent(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        try {
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout,
                    PendingIntent.getService(context, 0,
                            new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherWidgetClockAir.CLICK_WIDGET"),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        partiallyUpdate(context, cn, remoteViews);
    }

    public void setClickIntent(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setOnClickPendingIntent(R.id.relativeLayout,
                PendingIntent.getService(context, 0,
                        new Intent(context, WeatherClientService.class).setAction("com.weather.widget.WeatherWidgetClockAir.CLICK_WIDGET"),
                        PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        partiallyUpdate(context, cn, remoteViews);
    }


    /**
     * Lays the RemoteViews over what every instance shows, where updateAppWidget would replace it.
     */
    private static void partiallyUpdate(Context context, ComponentName cn, RemoteViews remoteViews) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // getAppWidgetIds lists every instance of this provider; with none placed, the array is
        // empty and nothing is updated.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(cn), remoteViews);
    }

    /**
     * Sets the corner icon and body click by main-app presence, each pushed at once as its own
     * partial update, then attaches the refresh click to the given views only. That click reaches
     * the widget only if the caller pushes the views afterwards, as updateWidget does after its
     * first call.
     */
    private void bindButtons(Context context, RemoteViews remoteViews) {
        // when the main app is not on the device
        if (!NetworkState.isMainAppInstalled(context)) {
            showLogoButton(context);
        } else {
            showSettingButton(context);
        }

        if (!NetworkState.isMainAppInstalled(context)) {
            setFallbackClickIntent(context);
        } else {
            setClickIntent(context);
        }

        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.weather.widget.WeatherWidgetClockAir.CLICK_REFRESH");
        // Refresh taps go straight to WeatherClientService with CLICK_REFRESH, not through this
        // provider.
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh,
                PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
