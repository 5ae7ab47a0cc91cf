package fi.selbenix.maggio.library.ui.config

import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import fi.selbenix.common.appconfig.ColorGroup

/**
 * Walks the whole view tree depth-first, so labels nested at any depth get the font; views that
 * are neither a ViewGroup nor a TextView are left untouched.
 */
internal fun setTabBarFont(view: View, typeface: Typeface?, sizeSp: Float) {
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            setTabBarFont(view.getChildAt(i), typeface, sizeSp)
        }
    } else if (view is TextView) {
        view.typeface = typeface
        // Size is in SP, so it scales with the user's font-size setting.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
    }
}

private const val DEFAULT_FONT_SIZE = 11.0f // SP

/**
 * Colors are ARGB; the literal exceeds Int range, so toInt() keeps the bit pattern with full
 * alpha.
 */
internal val DEFAULT_ACTIVE_COLOR = ColorGroup(0xFF3399FF.toInt()) // Blue
internal val DEFAULT_INACTIVE_COLOR = ColorGroup(0xFF999999.toInt()) // Grey
internal val DEFAULT_SEPARATOR_COLOR = ColorGroup(0xFFDFEBF9.toInt()) // Light grey
internal val DEFAULT_BACKGROUND_COLOR = ColorGroup.defaultBackground

private const val DEFAULT_HIDE_TITLES = false
