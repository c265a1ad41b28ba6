/*
 * Reacts to package add and remove broadcasts for the main weather app and tells the widget
 * through sendBroadcastAction. The first time the package is seen added, a stored flag marks it,
 * an event is logged and the widget is told to switch to its settings controls. When NetworkState
 * also reports the app present, the app is launched and the periodic refresh is started. Removal
 * logs an event and tells the widget to return to its logo controls.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.NetworkState;
import com.brinedor.weather.widget.util.PrefsHelper;

public class InstallationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getData() == null) {
            return;
        }
        final String action = intent.getAction();
        // Package broadcasts carry a package: URI, so the scheme-specific part is the package
        // name.
        final String packageName = intent.getData().getSchemeSpecificPart();
        switch (action) {
        case Intent.ACTION_PACKAGE_ADDED:
            if ("com.brinedor.temperature.weather".equals(packageName)) {
                // The flag is never cleared in this class, so after a removal a reinstall skips
                // this whole block.
                if (!PrefsHelper.getBoolean(context, "first_installed", false)) {
                    PrefsHelper.putBoolean(context, "first_installed", true);
                    EventLogger.logEvent("\u6fc0\u6d3b\u5929\u6c14\u4e3bapp");
                    WidgetProvider.sendBroadcastAction(context, "com.weather.widget.WeatherWidgetClockAir.INSTALLED_MAINAPP");
                    if (NetworkState.isMainAppInstalled(context)) {
                        final PackageManager pm = context.getPackageManager();
                        // Any launch failure, such as getLaunchIntentForPackage returning null, is
                        // swallowed so the scheduling below still runs.
                        try {
                            Intent launchIntent = pm.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(launchIntent);
                        } catch (Exception ignored) {
                        }
                        PeriodicRefreshReceiver.scheduleRefresh(context);
                    }
                }
            }
            break;
        case Intent.ACTION_PACKAGE_REMOVED:
            if ("com.brinedor.temperature.weather".equals(packageName)) {
                EventLogger.logEvent("\u79fb\u9664\u4e3b\u5929\u6c14app");
                WidgetProvider.sendBroadcastAction(context, "com.weather.widget.WeatherWidgetClockAir.REMOVE_MAINAPP");
            }
            break;
        }
    }
}
