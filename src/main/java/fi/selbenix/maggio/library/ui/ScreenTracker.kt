/*
 * Broadcasts screen changes: currentScreenChanged logs the reason and tells every still-referenced
 * listener, held weakly and added once each by identity, that the user reached a new screen.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.common.Log
import java.lang.ref.WeakReference

class ScreenTracker {

    interface ScreenTrackerListener {
        fun onUserNavigatedToNewScreen()
    }

    private val listeners: MutableList<WeakReference<ScreenTrackerListener>> = mutableListOf()

    fun addListener(listener: ScreenTrackerListener) {

        if (listeners.none { it.get() === listener }) {
            listeners.add(WeakReference(listener))
        }
    }

    fun currentScreenChanged(reason: String) {
        Log.debug("Current screen changed: $reason")
        notifyListeners()
    }

    private fun notifyListeners() {

        // Listeners already garbage-collected are skipped.
        listeners.forEach {
            it.get()?.onUserNavigatedToNewScreen()
        }
    }
}
