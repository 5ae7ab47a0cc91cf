/*
 * Computes Android font metrics for each font descriptor and caches them, using a Paint set to
 * that descriptor's typeface and size.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint
import java.util.concurrent.ConcurrentHashMap

class TypefaceMetrics {
    private val cache = ConcurrentHashMap<FontDescriptor, Paint.FontMetrics>()

    fun metricsForFontDescriptor(descriptor: FontDescriptor): Paint.FontMetrics {
        // On a miss, the metrics are computed and then stored, so concurrent misses for one
        // descriptor may each compute them.
        return cache[descriptor] ?: run {
            val paint = Paint()
            paint.typeface = descriptor.typeface
            paint.textSize = descriptor.size.toFloat()
            paint.fontMetrics.also {
                cache[descriptor] = it
            }
        }
    }
}
