/*
 * Handles a screen-on only when ten minutes have passed since the last one it handled, keeping
 * that time in preferences. With the main app installed it restarts the periodic schedule, which
 * also requests data; otherwise it broadcasts CLICK_REFRESH so the widget shows its refreshing
 * state.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.NetworkState;
import com.brinedor.weather.widget.util.PrefsHelper;

public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenListenerReceiver";
    private static final long MIN_INTERVAL_MS = 600000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
        case Intent.ACTION_SCREEN_ON:
            onScreenOn(context);
            break;
        case Intent.ACTION_SCREEN_OFF:
            break;
        }
    }

    private void onScreenOn(final Context context) {
        final long lastOnMs = PrefsHelper.getLong(context, "screen_on", 0L);
        final long currentMs = System.currentTimeMillis();
        // With no stored time the default 0 lets the first check pass; e.g. last at 1,000,000 and
        // now 1,599,999 gives 599,999 and is skipped, while 1,600,000 passes.
        if ((currentMs - lastOnMs) >= MIN_INTERVAL_MS) {
            PrefsHelper.putLong(context, "screen_on", currentMs);
            if (NetworkState.isMainAppInstalled(context)) {
                PeriodicRefreshReceiver.scheduleRefresh(context);
            } else {
                WidgetProvider.sendBroadcastAction(context, "com.weather.widget.WeatherWidgetClockAir.CLICK_REFRESH");
            }
        }
    }

}
