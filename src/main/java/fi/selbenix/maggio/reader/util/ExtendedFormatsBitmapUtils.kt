/*
 * Chooses a bitmap decoder from the file path's extension: paths ending in ".avif" go to native
 * decoders and every other path goes to BitmapUtils. Both full decoding and size-only probing
 * follow this rule, so callers get one entry point for either format.
 */
package fi.selbenix.maggio.reader.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.IntSize
import fi.selbenix.maggio.reader.cache.BitmapUtils
import fi.selbenix.maggio.reader.cache.ImageCache
import java.io.IOException

object ExtendedFormatsBitmapUtils {
    /**
     * These external functions need their native library loaded before the first call; otherwise
     * JNI raises UnsatisfiedLinkError.
     */
    @JvmStatic
    external fun decodeAVIF(filePath: String, reqWidth: Int, reqHeight: Int, format: Int) : Bitmap?
    @JvmStatic
    external fun decodeAVIFSize(filePath: String) : IntSize

    @JvmStatic
    fun decodeSampledBitmapFromFile(filePath: String,
                                    reqWidth: Int,
                                    reqHeight: Int,
                                    cache: ImageCache,
                                    options: BitmapFactory.Options?): Bitmap? {
        if (isAvif(filePath)) {

            // With no options or no preferred config, RGB_565 is used; the config crosses the
            // native boundary as its enum ordinal.
            return decodeAVIF(filePath, reqWidth, reqHeight, (options?.inPreferredConfig
                ?: Bitmap.Config.RGB_565).ordinal)
        } else
            return BitmapUtils.decodeSampledBitmapFromFile(filePath, reqWidth, reqHeight, cache, options)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun decodeSizeFromBitmapFile(filePath: String): IntSize {
        if (isAvif(filePath))
            return decodeAVIFSize(filePath)
        else
            return BitmapUtils.decodeSizeFromBitmapFile(filePath)
    }

    @JvmStatic
    fun isAvif(filePath: String): Boolean {
        // The check is case-sensitive, so a path ending in ".AVIF" takes the BitmapUtils route.
        return filePath.endsWith(".avif")
    }

}
