/*
 * Applies a tint to an ImageView either from a color int or from a color resource id, which is
 * resolved through the view's context; passing null clears the tint.
 */
package fi.selbenix.common.extensions

import android.content.res.ColorStateList
import android.widget.ImageView

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

@Suppress("unused")
fun ImageView.setTintColorFromInt(@ColorInt color: Int?) {
    if (color != null) {
        imageTintList = ColorStateList.valueOf(color)
    } else {
        imageTintList = null
    }
}

@Suppress("unused")
fun ImageView.setTintColorFromResource(@ColorRes colorInt: Int?) {
    if (colorInt != null) {
        // ContextCompat turns the resource id into a color int before it is wrapped as a
        // single-color state list.
        imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, colorInt))
    } else {
        imageTintList = null
    }
}
