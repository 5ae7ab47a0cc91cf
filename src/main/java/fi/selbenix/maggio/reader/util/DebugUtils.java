/*
 * Draws text onto a bitmap in place, as a debugging aid.
 */
package fi.selbenix.maggio.reader.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;

public class DebugUtils
{
    private DebugUtils() {
    }

    public static void writeBitmap(@NonNull Bitmap bitmap, @NonNull String text) {
        try {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            paint.setTextSize(100);
            // The text starts at the bitmap's centre, left-aligned on its baseline, in red at 100
            // pixels; an immutable bitmap makes the Canvas throw, which is only logged.
            canvas.drawText(text, bitmap.getWidth() / 2, bitmap.getHeight() / 2, paint);
        } catch (Exception ex) {
            Log.error("write bitmap failed: " + ex);
        }
    }
}
