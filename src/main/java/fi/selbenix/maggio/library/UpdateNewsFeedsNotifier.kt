/*
 * A process-wide listener registry: calling feedsUpdated calls feedsUpdated on each registered
 * listener.
 */
package fi.selbenix.maggio.library

internal object UpdateNewsFeedsNotifier {

    interface UpdateNewsFeedsNotifierListener {

        fun feedsUpdated()

    }

    /**
     * A set, so adding the same listener twice registers it once, and a removed listener gets no
     * further calls.
     */
    private var listeners: MutableSet<UpdateNewsFeedsNotifierListener> = mutableSetOf()

    fun addListener(listener: UpdateNewsFeedsNotifierListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: UpdateNewsFeedsNotifierListener) {
        listeners.remove(listener)
    }

    private fun notifyListeners() {
        for (listener in listeners) {
            listener.feedsUpdated()
        }
    }

    fun feedsUpdated() {
        notifyListeners()
    }

}
