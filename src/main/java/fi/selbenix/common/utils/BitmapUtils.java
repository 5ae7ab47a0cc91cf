package fi.selbenix.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapUtils {
    private BitmapUtils() {
    }

    /**
     * Decodes the image at a power-of-two scale that keeps it at least reqWidth x reqHeight (or
     * its own size when smaller). Returns null when the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int inSampleSize = 1;
        // Doubles while the halved size still meets both bounds. For example, 4000x3000 requested
        // at 1000x700 gives 4, which decodes to 1000x750. A zero or negative bound keeps 1.
        while (reqWidth > 0 && reqHeight > 0
                && (options.outWidth / (inSampleSize * 2)) >= reqWidth
                && (options.outHeight / (inSampleSize * 2)) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
