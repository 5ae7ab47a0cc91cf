/*
 * Stand-in for the reader's native MDF page renderer (JNI in libmaggio_native), which can't be
 * had and is not rebuilt. It renders nothing: both calls answer null, which the callers treat as
 * a failed render. MDF issue variants are only chosen when the native libraries load (see
 * VariantConfigurator); the issues used here have JPEG pages, which BitmapFactory renders.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

public final class MDFPageRenderer {
    private MDFPageRenderer() { }

    public static Bitmap renderPage(String mdfPath, String bitmapStorePath, String textStorePath,
                                    String commonBitmapStorePath, int width, int height) {
        return null;
    }

    public static Bitmap[] renderTiledPage(String mdfPath, String bitmapStorePath, String textStorePath,
                                           String commonBitmapStorePath, int width, int height) {
        return null;
    }
}
