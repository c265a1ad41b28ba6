/*
 * Renders the widget once with sample weather in Celsius, prints its visible texts and saves a
 * picture of it. The widget's view comes from the launcher, is measured and laid out at a fixed
 * 500 by 360, and is then drawn into a bitmap of the same size.
 */
package com.brinedor.weather.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.weather.ipc.data.WeatherConfig;

import org.junit.Test;

import java.io.FileOutputStream;

/**
 * The start: the main app's stand-in with sample weather, one widget placed on the home screen.
 * Prints what the widget shows and writes its picture to target/widget.png. Not part of the plain
 * test run: mvn -B test -Dtest=WidgetExample
 */
public class WidgetExample extends WidgetTestBase {
    @Test
    public void run() throws Exception {
        installMainApp(sample(), new WeatherConfig(0));
        placeWidget();
        // A view outside any window has no size until measured and laid out, so drawing it earlier
        // would give an empty picture.
        View widget = launcher.getViewFor(widgetId);
        widget.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 500, 360);
        print(widget);
        Bitmap picture = Bitmap.createBitmap(500, 360, Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(picture));
        // The path is relative to the working directory, which Maven sets to the module root.
        try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/widget.png");
    }

    private static void print(View view) {
        // A hidden or gone group keeps its whole subtree out of the dump.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // getResourceEntryName throws for a view without an id, so every visible TextView
            // needs one.
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView)view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                print(((ViewGroup)view).getChildAt(i));
            }
        }
    }
}
