/*
 * Exposes a drawable's intrinsic height and width, passed through the value scaler, plus its
 * aspect ratio; any other name yields null.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable

data class EvaluationNamespaceDrawableWrapper(val drawable: Drawable, val scaler: ValueScaler) : EvaluationNamespace {
    override operator fun get(name: String): Any? = when (name) {
        "height" -> scaler.scalePixels(drawable.intrinsicHeight.toDouble())
        "width" -> scaler.scalePixels(drawable.intrinsicWidth.toDouble())
        "aspectRatio" -> drawable.intrinsicWidth.toDouble() / drawable.intrinsicHeight.toDouble()
        else -> null
    }
}
