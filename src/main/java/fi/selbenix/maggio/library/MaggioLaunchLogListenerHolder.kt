/*
 * Forwards launch log messages and completed step numbers to every registered listener in
 * registration order, while itself implementing AppLaunchLogListener; adding the same listener
 * twice has no extra effect.
 */
package fi.selbenix.maggio.library

object MaggioLaunchLogListenerHolder : AppLaunchLogListener {
    private val appLaunchLogListeners = LinkedHashSet<AppLaunchLogListener>()

    override fun onLogChanged(message: String) {
        // Iterating over a copy lets a listener add or remove listeners during the callback
        // without breaking the loop.
        appLaunchLogListeners.toSet().forEach { it.onLogChanged(message) }
    }

    override fun onStepCompleted(step: Int) {
        appLaunchLogListeners.toSet().forEach { it.onStepCompleted(step) }
    }

    fun addAppLaunchLogListener(appLaunchLogListener: AppLaunchLogListener) {
        appLaunchLogListeners.add(appLaunchLogListener)
    }

    fun removeAppLaunchLogListener(appLaunchLogListener: AppLaunchLogListener) {
        appLaunchLogListeners.remove(appLaunchLogListener)
    }
}
