package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

import fi.selbenix.common.Log;

public class ImagePageRenderer {
    /**
     * Scales the {@code bitmap} to a new {@link Bitmap} of size {@code (width, height)}.
     * <p>
     * When the source is at least as large as the target in both dimensions, it is first repeatedly
     * halved while its width is more than twice the target width, and then scaled with filtering to
     * the target size. A source smaller than the target in either dimension is returned unchanged.
     *
     * @param sourceBitmap The input {@link Bitmap}.
     * @param width Width of the output {@link Bitmap}.
     * @param height Height of the output {@link Bitmap}.
     * @param dither Not used.
     * @return The scaled {@link Bitmap}, or {@code sourceBitmap} if it is smaller than the target.
     */
    public static Bitmap renderPage(Bitmap sourceBitmap, int width, int height, boolean dither) {
        if (sourceBitmap == null) {
            throw new IllegalArgumentException("sourceBitmap must be non null");
        }
        // A source smaller than the target in either dimension is never upscaled. The caller gets
        // the same instance back.
        if (width <= sourceBitmap.getWidth() && height <= sourceBitmap.getHeight()) {
            Bitmap currentBitmap = sourceBitmap;

            // Halving with filtering keeps each step's downscale at most two to one. A 4000 wide
            // source for a 900 target gives 2000, then 1000, then the final scale to 900.
            while (currentBitmap.getWidth() > width * 2) {
                currentBitmap = Bitmap.createScaledBitmap(
                        currentBitmap, currentBitmap.getWidth() / 2, currentBitmap.getHeight() / 2, true);
                Log.verbose("drawBitmapScaled create created new bitmap of size: %d x %d",
                        currentBitmap.getWidth(), currentBitmap.getHeight());
            }

            // Both branches scale to exactly width by height, so the result always has the target
            // size, whatever the aspect ratio of the source.
            if (currentBitmap.getWidth() > width) {
                return Bitmap.createScaledBitmap(currentBitmap, width, height, true);
            }

            currentBitmap = Bitmap.createScaledBitmap(currentBitmap, width, height, true);

            return currentBitmap;
        }

        return sourceBitmap;
    }
}
