package fi.selbenix.common.utils;

import fi.selbenix.common.Log;

public class ColorUtils {

    /** Return opaque ARGB color for a 6-character RGB hex string, or 0 if it can't be parsed. */
    public static int colorFromRGBHexString(String rgbHexString) {
        // A null string throws here rather than returning 0.
        if (rgbHexString.length() != 6) {
            Log.warn("Hex string is not 6 characters.");
            return 0;
        }
        try {
            // Alpha is forced to 0xff; six hex digits fit in 24 bits, so "ff8800" gives
            // 0xffff8800.
            return 0xff000000 | Integer.parseInt(rgbHexString, 16);
        } catch (NumberFormatException e) {
            Log.warn(e);
            return 0;
        }
    }

    /** Return ABGR color for ARGB argument. Works in both directions. */
    public static int argb2abgr(int color) {
        // Swaps the bytes at bits 0-7 and 16-23 and keeps alpha and green; the arithmetic shift is
        // masked, so the sign bit does not leak.
        return (color & 0xff00ff00) | ((color & 0xff) << 16) | ((color >> 16) & 0xff);
    }

    /** Return ARGB color for RGBA components declared as 0.0-1.0 values. */
    public static int colorFromRGBA(double red, double green, double blue, double alpha) {
        // Components are truncated, not rounded: 0.5 gives 127. Values outside 0.0-1.0 spill into
        // neighbouring bytes.
        return ((int)(red * 255) << 16)
                | ((int)(green * 255) << 8)
                | ((int)(blue * 255))
                | ((int)(alpha * 255) << 24);
    }

    /** Return ARGB color for grayscale color declared as 0.0-1.0 values. */
    public static int colorFromWhite(double white, double alpha) {
        // Multiplying by 0x00010101 copies the gray byte into red, green and blue: 0.5 gives
        // 0x7f7f7f.
        return ((int)(white * 255) * 0x00010101) | ((int)(alpha * 255) << 24);
    }
}
