/*
 * Forwards a front tab change to each registered listener in registration order. Listeners are
 * held strongly, and the same one may be added more than once.
 */
package fi.selbenix.maggio.library.ui

class FrontTabTracker {
    fun frontTabChangedToTab(tabId: String) {
        for (listener in listeners) {
            listener.onFrontTabChanged(tabId)
        }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    interface Listener {
        fun onFrontTabChanged(tabId: String)
    }

    private val listeners: MutableList<Listener> = ArrayList()
}
