/*
 * Supplies the system's light sans-serif typeface in normal style.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class FontUtil {
    public static Typeface getTempTypeface() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
