/*
 * Extension helpers on Resources and Fragment. JvmName exposes them to Java as static methods of
 * CompatUtils.
 */
@file:JvmName("CompatUtils")

package fi.selbenix.common.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

@JvmOverloads
fun Resources.getDrawableCompat(resId: Int, theme: Resources.Theme? = null): Drawable? {
    return getDrawable(resId, theme)
}

/**
 * Gives null unless the fragment is added, so callers must handle a detached fragment.
 */
fun Fragment.getCompatFragmentManager(): FragmentManager?
    = if (isAdded) {
        parentFragmentManager
    } else {
        null
    }
