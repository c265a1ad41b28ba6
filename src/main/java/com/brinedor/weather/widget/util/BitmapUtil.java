/*
 * Bitmap helpers for the widget: decoding a stored image, box-blurring it, and drawing text into a
 * bitmap sized exactly to it.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BitmapUtil {
    public static Bitmap decodeBitmap(String path) {
        // BitmapFactory returns null for a path it cannot read or decode.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * A box blur: each pixel of the new bitmap is the mean of the pixels within radius of it.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] in = new int[width * height];
        int[] out = new int[width * height];
        source.getPixels(in, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the borders, so count shrinks there: with radius 2,
                // pixel (0,0) averages a 3 by 3 block of 9 instead of 25. Radius 0 copies each
                // pixel, and radius must not be negative, since an empty window leaves count at 0
                // for the division. Work grows with width times height times (2r+1) squared.
                for (int dy = Math.max(0, y - radius); dy <= Math.min(height - 1, y + radius); dy++) {
                    for (int dx = Math.max(0, x - radius); dx <= Math.min(width - 1, x + radius); dx++) {
                        int c = in[dy * width + dx];
                        // The unsigned shift keeps alpha in 0 to 255; the other channels are
                        // masked.
                        a += c >>> 24;
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                        count++;
                    }
                }
                out[y * width + x] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
        return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Draws the text into a bitmap just big enough for it.
     */
    public static Bitmap textToBitmap(Context context, String text, Typeface typeface, int sizePx, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(sizePx);
        paint.setColor(color);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // At least 1 each way, as createBitmap rejects a zero size, so empty text still yields a 1
        // by 1 bitmap.
        int width = Math.max(1, (int)Math.ceil(paint.measureText(text)));
        int height = Math.max(1, metrics.descent - metrics.ascent);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // ascent is negative, so -ascent puts the baseline that far down: with ascent -40 and
        // descent 10 the bitmap is 50 high and the baseline sits at 40.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
