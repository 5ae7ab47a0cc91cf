/*
 * Keeps one updating flag and relays each change to registered listeners, which are held through
 * weak references so the coordinator does not keep them alive. Callers report
 * onStartedUpdatingData and onFinishedUpdatingData; the private setter of _isUpdating then calls
 * the matching notify method, and isUpdating exposes the current value.
 */
package fi.selbenix.maggio.library.ui

import java.lang.ref.WeakReference

/**
 * Starts/finished event may be received multiple times before or after
 * display. It's up to display component to ignore duplicated calls.
 */
class RemoteDataUpdateCoordinator {

    interface RemoteDataUpdateCoordinatorListener {
        fun onStartedUpdatingData()
        fun onFinishedUpdatingData()
    }

    private val listeners: MutableList<WeakReference<RemoteDataUpdateCoordinatorListener>> = mutableListOf()

    val isUpdating: Boolean
        get() = _isUpdating

    private var _isUpdating: Boolean = false
        /**
         * Notifies on every assignment, even when the value is unchanged, so two starts in a row
         * send two start events.
         */
        private set(value) {
            field = value
            if (value) {
                notifyListenersOnStartedUpdatingData()
            } else {
                notifyListenersOnFinishedUpdatingData()
            }
        }

    fun addListener(listener: RemoteDataUpdateCoordinatorListener) {

        // Compares by identity, so a listener already present is not added twice.
        if (listeners.none { it.get() === listener }) {
            listeners.add(WeakReference(listener))
        }
    }

    fun onFinishedUpdatingData() {
        _isUpdating = false
    }

    fun onStartedUpdatingData() {
        _isUpdating = true
    }

    fun removeListener(listener: RemoteDataUpdateCoordinatorListener) {

        listeners.forEach {
            if (it.get() === listener) {
                listeners.remove(it)
                return
            }
        }
    }

    fun notifyListenersOnFinishedUpdatingData() {

        listeners.forEach {
            it.get()?.onFinishedUpdatingData()
        }
    }

    fun notifyListenersOnStartedUpdatingData() {

        listeners.forEach {
            it.get()?.onStartedUpdatingData()
        }
    }
}
