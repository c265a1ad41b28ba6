/*
 * Stand-in for the main weather app (com.brinedor.temperature.weather), a separate host program that
 * is not rebuilt here. Test scope only. It answers the widget's IPC calls with the models it was
 * handed, and installs its package with a launcher activity in Robolectric's package manager.
 */
package com.brinedor.temperature.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

public class MainAppStub extends ContentProvider {
    public static final String PACKAGE = "com.brinedor.temperature.weather";
    private static WeatherSetModel weatherSetModel;
    private static WeatherConfig weatherConfig;

    /**
     * Installs the main app holding this weather and config; either may be null.
     */
    public static void install(Application app, WeatherSetModel model, WeatherConfig config) {
        weatherSetModel = model;
        weatherConfig = config;
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        Robolectric.buildContentProvider(MainAppStub.class).create(PACKAGE + ".ipc");
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        switch (method) {
        case "getWeatherSetModel":
            result.putParcelable(method, weatherSetModel);
            break;
        case "getWeatherConfig":
            result.putSerializable(method, weatherConfig);
            break;
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
