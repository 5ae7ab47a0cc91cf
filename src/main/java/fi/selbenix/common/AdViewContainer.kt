package fi.selbenix.common

import android.view.View

/**
 * One ad made by an [AdViewProvider]: loads its view, is told when it shows and hides, and is
 * disposed when no longer used.
 */
interface AdViewContainer {
    /**
     * The ad's view, or null while it is not loaded.
     */
    fun getView(): View?

    fun didAppear()

    /**
     * The counterpart of didAppear, for when the ad stops showing.
     */
    fun didDisappear()

    /**
     * Loads the ad to be shown now; the callback runs when the view is ready.
     */
    fun load(callback: () -> Unit)

    /**
     * Loads the ad ahead of showing it; the callback runs when the view is ready.
     */
    fun preload(callback: () -> Unit)

    /**
     * Releases the ad; the container is not used after this.
     */
    fun dispose()
}
