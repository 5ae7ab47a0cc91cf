package fi.selbenix.common.analytics;

import android.graphics.Point;
import android.view.Display;

import fi.selbenix.common.Orientation;

/**
 * Static helpers only; no instances.
 */
public class AnalyticsUtils {
    private AnalyticsUtils() {
    }

    /**
     * LANDSCAPE when the display is wider than high, PORTRAIT otherwise, INVALID without a display.
     */
    public static Orientation getOrientationFromResolution(Display display) {
        if (display == null) {
            return Orientation.INVALID;
        }
        final Point size = new Point();
        // getRealSize includes the system bars, so the answer follows the whole screen, not the
        // app window.
        display.getRealSize(size);
        // A square display (x equal to y) counts as PORTRAIT.
        return size.x > size.y ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * The orientation as analytics events carry it: "portrait", "landscape" or "unknown".
     */
    public static String getAnalyticsOrientation(Orientation orientation) {
        if (orientation == Orientation.PORTRAIT) {
            return "portrait";
        } else if (orientation == Orientation.LANDSCAPE) {
            return "landscape";
        }
        // INVALID and every other value map to "unknown".
        return "unknown";
    }
}
