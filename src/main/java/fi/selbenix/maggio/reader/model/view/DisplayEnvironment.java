/*
 * Holds the device's portrait and landscape screen sizes and its pixel density, and derives zoom
 * limits from them. The constructor picks, from the memory limit, the largest whole render scale
 * factor from 1 to 8 whose image buffers fit. getMaxZoomedRenderScaleFactor computes a view-based
 * zoom limit and caps it by that memory-based factor.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.model.Size;

public class DisplayEnvironment {
    private final Size mScreenPortraitSize;

    private final Size mScreenLandscapeSize;

    private final float mDeviceDpi;

    private final float mMaxZoomedRenderScaleFactor;

    public DisplayEnvironment(
        int screenWidthPortrait,
        int screenHeightPortrait,
        int screenWidthLandscape,
        int screenHeightLandscape,
        long maxMemory,
        float deviceDpi
    ) {
        mScreenPortraitSize = new Size(screenWidthPortrait, screenHeightPortrait);
        mScreenLandscapeSize = new Size(screenWidthLandscape, screenHeightLandscape);
        mDeviceDpi = deviceDpi;
        mMaxZoomedRenderScaleFactor = calculateMaxZoomedRenderScaleFactor(mScreenPortraitSize, maxMemory);
        Log.debug("Max zoomed render scale factor: " + mMaxZoomedRenderScaleFactor + ", based on max memory: " + maxMemory / 1024 / 1024);
    }

    private static float calculateMaxZoomedRenderScaleFactor(Size screenPortraitSize, long maxMemory) {
        float result = 8.0f;
        // Only about two thirds of the memory limit is budgeted for page images.
        long allowedMemory = (long) (maxMemory * 0.6666667f);

        // Example: a 1000x1500 portrait screen gives 3,000,000 bytes per unscaled image, so four
        // screen images take 12,000,000. At i=2 the total is 12,000,000 + 24,000,000 = 36,000,000.
        // At i=3 it is 12,000,000 + 2*27,000,000 = 66,000,000. With allowedMemory at 60,000,000
        // the loop breaks at i=3 and returns 2. If no step exceeds the budget, the factor stays 8.
        for (int i = 2; i <= 8; i++) {
            int screenImagesBytes = calculateImageByteSize(screenPortraitSize, 1) * 4;
            int zoomedImagesBytes = calculateImageByteSize(screenPortraitSize, i) * 2;

            if (screenImagesBytes + zoomedImagesBytes > allowedMemory) {
                result = i - 1;
                break;
            }
        }

        return result;
    }

    public float getMaxZoomedRenderScaleFactor(float initialPinchZoomViewScaleFactor, Size zoomContentSize, Size frameSize, float currentContentScaleFactor) {
        float maxZoomedViewScaleFactor = getMaxZoomedViewScaleFactor(initialPinchZoomViewScaleFactor, zoomContentSize, frameSize, currentContentScaleFactor);
        return Math.min(mMaxZoomedRenderScaleFactor, maxZoomedViewScaleFactor);
    }

    public float getMaxZoomedViewScaleFactor(float initialPinchZoomViewScaleFactor, Size zoomContentSize, Size frameSize, float currentContentScaleFactor) {
        if (zoomContentSize != null) {
            // The frame width is read as pixels at the device dpi and the page width as points at
            // 72 per inch. Example: a 1080 px frame at 360 dpi is 3 inches and a 576 point page is
            // 8 inches, giving 8/3 ≈ 2.67 before the pinch factor is applied.
            float scrollViewZoomWidthPadding = (float) frameSize.width;
            float deviceWidthInInches = scrollViewZoomWidthPadding / mDeviceDpi;
            float pageWidthInInches = (float) zoomContentSize.width / 72.0f;
            float factorToZoomToFitScreenWidth = pageWidthInInches / deviceWidthInInches;
            float pinchZoomFactor = initialPinchZoomViewScaleFactor > 0.0f ? initialPinchZoomViewScaleFactor : 1.0f;
            return factorToZoomToFitScreenWidth * pinchZoomFactor;
        } else {
            // Without a content size, the initial pinch factor is used when it is positive, and
            // otherwise the current content scale.
            return initialPinchZoomViewScaleFactor > 0.0f ? initialPinchZoomViewScaleFactor : currentContentScaleFactor;
        }
    }

    private static int calculateImageByteSize(Size screenPortraitSize, float factor) {
        // Uses two bytes per pixel over the scaled width and height; the int cast truncates any
        // fraction.
        return (int) ((screenPortraitSize.width * factor) * (screenPortraitSize.height * factor) * 2);
    }

    public Size getScreenLandscapeSize() {
        return mScreenLandscapeSize;
    }

    public Size getScreenPortraitSize() {
        return mScreenPortraitSize;
    }
}
