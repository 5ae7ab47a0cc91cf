package fi.selbenix.maggio.library.n3k

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources

/**
 * Layout values are in points (dp); views take pixels. The screen density converts between them.
 */
fun Double.dpToPixels(): Double = this * Resources.getSystem().displayMetrics.density

/**
 * The inverse of dpToPixels: at density 2.0, 48 pixels give 24 points. Both use the system
 * density, not a context's.
 */
fun Double.pxToPoints(): Double = this / Resources.getSystem().displayMetrics.density

/**
 * Dark when the configuration asks for night mode, light otherwise.
 */
fun Context.colorMode(): ColorMode =
    if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) ColorMode.DARK else ColorMode.LIGHT
