/*
 * Fetches the main weather app's forecast set and its display settings, one content-provider call
 * each, through a single manager per application context. Both public getters go through call,
 * which names the provider method and reads the answer from the returned Bundle under that same
 * name. An absent provider, an empty answer or any failure comes back as null, so callers must
 * check for it.
 */
package com.brinedor.weather;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;

/**
 * Asks the main weather app for its data over its content provider. Every answer is null when
 * the main app is absent or has nothing to give.
 */
public class WeatherDataManager {
    private static final Uri IPC_URI = Uri.parse("content://com.brinedor.temperature.weather.ipc");
    private static WeatherDataManager instance;
    private final Context context;

    private WeatherDataManager(Context context) {
        this.context = context;
    }

    /**
     * One instance per application context.
     */
    public static synchronized WeatherDataManager getInstance(Context context) {
        // Keying on the application context keeps no Activity or Service alive, and a different
        // application context replaces the cached instance.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new WeatherDataManager(appContext);
        }
        return instance;
    }

    public WeatherSetModel getWeatherSetModel() {
        return (WeatherSetModel)call("getWeatherSetModel");
    }

    public WeatherConfig getWeatherConfig() {
        return (WeatherConfig)call("getWeatherConfig");
    }

    /**
     * The answer stands in the returned Bundle under the method's name.
     */
    private Object call(String method) {
        try {
            Bundle result = context.getContentResolver().call(IPC_URI, method, null, null);
            if (result == null) {
                return null;
            }
            // Without this app's class loader the Bundle could not rebuild WeatherSetModel when
            // get unparcels the value; a missing key gives null, which the getters' casts pass
            // through.
            result.setClassLoader(WeatherDataManager.class.getClassLoader());
            return result.get(method);
        } catch (Exception e) {
            // An unknown authority means the main app is not installed.
            return null;
        }
    }
}
