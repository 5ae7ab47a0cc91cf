package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Static helpers for decoding whole or sampled bitmaps and file regions, reusing freed bitmaps
 * from an ImageCache as decode targets where one fits.
 */
public class BitmapUtils {

    /**
     * Marks the options mutable and, when the cache has a reusable bitmap big enough, sets it as
     * inBitmap so the decode writes into existing memory. outWidth, outHeight and inSampleSize
     * must already be set, because the match reads them. Returns whether a bitmap was attached.
     */
    private static boolean addInBitmapOptions(final BitmapFactory.Options options, final ImageCache cache) {
        Bitmap inBitmap = null;

        // Set even when nothing is attached, because only mutable bitmaps can later be taken from
        // the reusable set.
        options.inMutable = true;
        if (cache != null) {
            inBitmap = cache.getBitmapFromReusableSet(options);
            if (Log.isDebug()) {
                Log.debug("bitmap for inBitmap found: " + (inBitmap != null) + ", match: " + options.outWidth + "x" + options.outHeight +
                        ", cache: " + cache.dumpToString());
            }

            if (inBitmap != null) {
                options.inBitmap = inBitmap;
            }
        }

        return inBitmap != null;
    }

    /**
     * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding
     * bitmaps using the decode* methods from {@link BitmapFactory}. This implementation calculates
     * the closest inSampleSize that is a power of 2 and will result in the final decoded bitmap
     * having a width and height equal to or larger than the requested width and height.
     *
     * @param options   An options object with out* params already populated (run through a decode*
     *                  method with inJustDecodeBounds==true.
     * @param reqWidth  The requested width of the resulting bitmap.
     * @param reqHeight The requested height of the resulting bitmap.
     *
     * @return The value to be used for inSampleSize.
     */
    public static int calculateInSampleSize(final BitmapFactory.Options options,
                                            final int reqWidth,
                                            final int reqHeight) {

        return calculateInSampleSize(options, reqWidth, reqHeight, false);
    }

    /**
     * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding
     * bitmaps using the decode* methods from {@link BitmapFactory}. This implementation calculates
     * the closest inSampleSize that is a power of 2 and will result in the final decoded bitmap
     * having a width and height equal to or larger than the requested width and height.
     *
     * @param options     An options object with out* params already populated (run through a decode*
     *                    method with inJustDecodeBounds==true.
     * @param reqWidth    The requested width of the resulting bitmap.
     * @param reqHeight   The requested height of the resulting bitmap.
     * @param limitByMemory Limit inSampleSize by memory (for bitmap decoding).
     *
     * @return The value to be used for inSampleSize.
     */
    public static int calculateInSampleSize(final BitmapFactory.Options options,
                                            final int reqWidth,
                                            final int reqHeight,
                                            final boolean limitByMemory) {

        // 1 means no downsampling. It is returned unchanged when the image already fits the
        // request.
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {

            // Example: 4000x3000 with a 500x500 request gives halves of 2000x1500. The loop
            // reaches 2 and then 4, and stops because 2000/4 = 500 is not greater than 500. The
            // decode is then 1000x750.
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than or equal to the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

            // Continuing that example with inSampleSize 4, the estimate is 12,000,000 / 16 =
            // 750,000 against a limit of 500*500*2 = 500,000. The loop quarters the estimate to
            // 187,500, ending at 8.
            if (limitByMemory) {
                // limit by memory
                long totalPixels = (long) width * height / ((long) inSampleSize * inSampleSize);

                final long totalReqPixelsSize = reqWidth * reqHeight * 2;
                while (totalPixels > totalReqPixelsSize) {
                    inSampleSize *= 2;
                    totalPixels /= 4;
                }
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeBitmapRegionFromFile(final String filename, final Rect region, final ImageCache cache)
            throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // 2 bytes per pixel, half of ARGB_8888. Alpha is dropped.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 1;
        // The region size is put in the out fields so the reusable-set lookup can size a
        // candidate. With inSampleSize 1 it needs width*height*bytesPerPixel.
        options.outWidth = region.width();
        options.outHeight = region.height();

        addInBitmapOptions(options, cache);

        // Kept before decoding so the stats can tell whether the decoder wrote into the reused
        // bitmap (same instance returned) or allocated a new one.
        Bitmap inBitmap = options.inBitmap;
        final BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filename, false);
        final Bitmap result = decoder.decodeRegion(region, options);

        // Dereferences cache, so this method needs a non-null cache even though addInBitmapOptions
        // accepts null. Logged under the region size.
        cache.getStats().log(
                region.width(),
                region.height(),
                true,
                inBitmap == result,
                null,
                inBitmap != null
        );
        return result;
    }

    public static Bitmap decodeSampledBitmapFromDescriptor(final FileDescriptor fileDescriptor,
                                                           final int reqWidth,
                                                           final int reqHeight,
                                                           final ImageCache cache) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read. No pixels are allocated and the call returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        // Calculate inSampleSize
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // Must come after inSampleSize is set, because the reusable match divides the out
        // dimensions by it.
        BitmapUtils.addInBitmapOptions(options, cache);
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    public static Bitmap decodeSampledBitmapFromFile(final String filename, final int reqSize, final ImageCache cache,
                                                     final BitmapFactory.Options opts) {
        return decodeSampledBitmapFromFile(filename, reqSize, reqSize, cache, opts);
    }

    public static Bitmap decodeSampledBitmapFromFile(final String filename,
                                                     final int reqWidth,
                                                     final int reqHeight, final ImageCache cache,
                                                     BitmapFactory.Options options) {

        // Caller options are changed in place: inJustDecodeBounds, inSampleSize, inMutable and
        // possibly inBitmap.
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        // First decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        // Calculate inSampleSize
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);

        BitmapUtils.addInBitmapOptions(options, cache);

        final Bitmap inBitmap = options.inBitmap;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        final Bitmap result = BitmapFactory.decodeFile(filename, options);

        // Stats are keyed by the requested size, not the decoded size. cache must be non-null.
        cache.getStats().log(
                reqWidth,
                reqHeight,
                true,
                inBitmap == result,
                null,
                inBitmap != null
        );
        return result;
    }

    /**
     * Reads only the header dimensions, with no pixel memory.
     */
    public static IntSize decodeSizeFromBitmapFile(final String filename) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        // First decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        return new IntSize(options.outWidth, options.outHeight);
    }

    // Suppress default constructor for noninstantiability
    private BitmapUtils() {
        // nop
    }
}
