/*
 * Turns a Unix-seconds day into its short weekday name in the default locale and time zone.
 */
package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    /**
     * The short weekday name of dt, given in Unix seconds.
     */
    public static String getWeekDay(long dt) {
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000L));
    }
}
