package fi.selbenix.common.privacypolicy

import android.view.View

/**
 * Shows and removes the views of a consent management platform over the app's screen.
 */
interface CmpPresentationHelper {
    fun showView(view: View)

    /**
     * Takes a view that was given to showView.
     */
    fun removeView(view: View)
}
