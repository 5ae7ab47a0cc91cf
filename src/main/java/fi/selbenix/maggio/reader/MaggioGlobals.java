package fi.selbenix.maggio.reader;

import android.graphics.Canvas;

import fi.selbenix.maggio.reader.util.DisplayResolution;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/** Various global constants across Maggio. */
public interface MaggioGlobals {

    /**
     * General debugging enabled/disabled configuration setting.
     */
    boolean DEBUG = false;

    /**
     * If enabled, the page number is written to each page bitmap.
     */
    boolean DEBUG_WRITE_PAGE_NUMBER_TO_BITMAP = false;

    /**
     * Whether bitmaps may be reused for rendering.
     */
    boolean RECYCLE_BITMAPS = true;

    /**
     * Whether to enable bitmap caching.
     */
    boolean ENABLE_BITMAP_CACHING = true;

    /**
     * Divider applied to the display size to get the tile rendering size.
     * E.g. if this is set to 6 and the display width is 480,
     * this will result in a rendering size of 480/6 = 80 px.
     */
    int TILE_SIZE_DIVIDER = 8;

    /**
     * Tile size divider for legacy issues.
     */
    int LEGACY_TILE_SIZE_DIVIDER = 2;

    /**
     * The maximum number of pixels in width or height.
     */
    int MAX_RENDER_SIZE = 4096;

    /** Bitmap and texture size limits of the device. */
    @SuppressWarnings("ConstantConditions")
    class CANVAS {
        /**
         * Uses the canvas-reported width once init has run; before that it falls back to the EGL
         * pbuffer width query.
         */
        static public int getMaxBitmapSize() {
            return isInitialized() ? MAX_BITMAP_WIDTH : getMaxTextureSize();
        }

        // Queries the largest pbuffer width over all EGL configurations.
        private static int getMaxTextureSize() {
            // A zero cached value makes the query run again; nothing here stores the result in
            // MAX_TEXTURE_SIZE.
            if (MAX_TEXTURE_SIZE != 0) return MAX_TEXTURE_SIZE;

            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            int[] version = new int[2];
            egl.eglInitialize(display, version);

            int[] totalConfigurations = new int[1];
            EGLConfig[] configurationsList = null;
            // The first call only counts the configurations; the second fills an array of that
            // size.
            egl.eglGetConfigs(display, null, 0, totalConfigurations);

            configurationsList = new EGLConfig[totalConfigurations[0]];
            egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);

            int[] textureSize = new int[1];
            int maximumTextureSize = 0;

            // The largest pbuffer width over all configurations wins; with no configurations the
            // result is 0.
            for (int i = 0; i < totalConfigurations[0]; i++) {
                egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);

                if(maximumTextureSize < textureSize[0]) {
                    maximumTextureSize = textureSize[0];
                }
            }

            // The display is terminated after querying, so this method leaves no EGL state behind.
            egl.eglTerminate(display);

            return maximumTextureSize;
        }

        /**
         * Stores the maximum displayable bitmap dimensions, as reported by the canvas.
         * NOTE: This does NOT mean that trying to allocate a bitmap of these dimensions won't result in memory issues!
         */
        public static int MAX_BITMAP_WIDTH = 0;
        public static int MAX_BITMAP_HEIGHT = 0;

        public static int MAX_TEXTURE_SIZE = 0;

        public static void init(Canvas canvas) {
            // Only the first canvas sets the limits; later calls are ignored once width is
            // non-zero.
            if (MAX_BITMAP_WIDTH != 0) return;
            MAX_BITMAP_WIDTH = canvas.getMaximumBitmapWidth();
            MAX_BITMAP_HEIGHT = canvas.getMaximumBitmapHeight();
        }

        /**
         * Check that we are within the maximum allowed bitmap dimensions.
         */
        static public boolean isWithinMaxDimensions(final int width, final int height) {
            // A size is rejected only if it exceeds both screen dimensions in one orientation.
            // Example: portrait 1080x1920 rejects 1200x2000 but allows 1200x1000.
            if (sIsLowMemoryDevice && sDisplayResolution != null) {
                boolean exceedsPortraitDimensions = (
                        (width > sDisplayResolution.portraitScreenWidth)
                        && (height > sDisplayResolution.portraitScreenHeight)
                );

                boolean exceedsLandscapeDimensions = (
                        (width > sDisplayResolution.landscapeScreenWidth)
                        && (height > sDisplayResolution.landscapeScreenHeight)
                );

                boolean exceedsDimensions = exceedsPortraitDimensions || exceedsLandscapeDimensions;
                if (exceedsDimensions) {
                    return false;
                }
            }
            // Don't check if neither is set (not yet initialized).
            if (MAX_BITMAP_WIDTH == 0 && MAX_BITMAP_HEIGHT == 0) return true;
            return width <= MAX_BITMAP_WIDTH && height <= MAX_BITMAP_HEIGHT;
        }

        public static void setDeviceInfo(boolean isLowMemoryDevice, DisplayResolution displayResolution) {
            sIsLowMemoryDevice = isLowMemoryDevice;
            sDisplayResolution = displayResolution;
        }

        public static boolean isInitialized() {
            return MAX_BITMAP_WIDTH != 0;
        }

        private static boolean sIsLowMemoryDevice;
        private static DisplayResolution sDisplayResolution;
    }
}
