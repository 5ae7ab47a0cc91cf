/*
 * Pairs a font descriptor with the Android paint metrics measured for it.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint

data class MeasuredFontDescriptor(
    val fontDescriptor: FontDescriptor,
    val metrics: Paint.FontMetrics,
)
