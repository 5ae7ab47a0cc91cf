/*
 * Derives usable portrait and landscape screen sizes in pixels from the display's size range,
 * reserving a fixed band for app chrome along the long side.
 */
package fi.selbenix.maggio.reader.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.NonNull;

public class DisplayResolution
{
    public final int portraitScreenWidth;
    public final int portraitScreenHeight;
    public final int landscapeScreenWidth;
    public final int landscapeScreenHeight;

    public DisplayResolution(@NonNull Display display, @NonNull Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // 60 density-independent pixels converted to physical pixels and truncated; density 2.75
        // gives 165.
        final int chromeHeight = (int) (60 * metrics.density);
        Point smallestSize = new Point();
        Point largestSize = new Point();
        display.getCurrentSizeRange(smallestSize, largestSize);

        // Portrait takes the narrow width and tall height, landscape the reverse; a range of
        // (1080,1000) to (2200,2150) with a 165 band gives portrait 1080×1985 and landscape
        // 2035×1000.
        int portraitWidth = smallestSize.x;
        int portraitHeight = largestSize.y;
        int landscapeWidth = largestSize.x;
        int landscapeHeight = smallestSize.y;

        // The band comes off the long side in both orientations, so landscape loses width rather
        // than height.
        portraitHeight -= chromeHeight;
        landscapeWidth -= chromeHeight;

        portraitScreenWidth = portraitWidth;
        portraitScreenHeight = portraitHeight;
        landscapeScreenWidth = landscapeWidth;
        landscapeScreenHeight = landscapeHeight;
    }

    @Override
    public String toString() {
        return "DisplayResolution{" +
                "portraitScreenWidth=" + portraitScreenWidth +
                ", portraitScreenHeight=" + portraitScreenHeight +
                ", landscapeScreenWidth=" + landscapeScreenWidth +
                ", landscapeScreenHeight=" + landscapeScreenHeight +
                '}';
    }
}
