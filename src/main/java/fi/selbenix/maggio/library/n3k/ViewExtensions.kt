/*
 * Detaches a view from its parent when that parent is a ViewGroup and otherwise does nothing.
 */
package fi.selbenix.maggio.library.n3k

import android.view.View
import android.view.ViewGroup

internal fun View.removeFromParent() {
    val viewParent = parent
    if (viewParent is ViewGroup) {
        viewParent.removeView(this)
    }
}
