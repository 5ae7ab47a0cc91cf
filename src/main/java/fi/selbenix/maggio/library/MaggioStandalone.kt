/*
 * Holds the single launch state of the standalone app and reports its changes to registered
 * listeners. create builds the MaggioStandaloneApp, subscribes to its launch callbacks and moves
 * the state from UNINITIALIZED to WAITING. Those callbacks then set OK or RECOVERABLE_ERROR.
 * startResettingApp returns the state to WAITING and restarts the config sync. Only the two
 * callbacks notify listeners; create, startResettingApp and setSdCardMissing change the state
 * silently.
 */
package fi.selbenix.maggio.library

import android.app.Application
import fi.selbenix.maggio.library.notifications.NotificationsManager

object MaggioStandalone : MaggioStandaloneApp.AppLaunchListener {

    interface AppStateListener {
        fun onAppStateChanged(state: AppState, errorCode: String?)
    }

    var state = AppState.UNINITIALIZED
        private set

    private var maggioStandaloneApp: MaggioStandaloneApp? = null
    private val appStateListeners = LinkedHashSet<AppStateListener>()
    /**
     * Error codes already reported, so each distinct code reaches Librarian once per process while
     * listeners are still notified on every failure.
     */
    private val initErrorsSent = LinkedHashSet<String>()

    private fun notifyAppStateListeners(errorCode: String?) {
        appStateListeners.toSet().forEach { it.onAppStateChanged(state, errorCode) }
    }

    fun create(application: Application, userProfile: UserProfile, notificationsManager: NotificationsManager) {
        val maggioStandaloneApp = MaggioStandaloneApp(application, userProfile, notificationsManager)
        maggioStandaloneApp.setAppLaunchListener(this)
        this.maggioStandaloneApp = maggioStandaloneApp

        state = AppState.WAITING
    }

    override fun onAppInitializationFailed(errorCode: String) {
        state = AppState.RECOVERABLE_ERROR

        if (!initErrorsSent.contains(errorCode)) {
            Librarian.reportError("App initialization failed with code $errorCode", null)
            initErrorsSent.add(errorCode)
        }

        notifyAppStateListeners(errorCode)
    }

    override fun onAppReadyToLaunch() {
        state = AppState.OK
        notifyAppStateListeners(null)
    }

    /**
     * Listeners hear nothing of this WAITING state; their next update comes from the failure or
     * ready callback.
     */
    fun startResettingApp() {
        state = AppState.WAITING
        maggioStandaloneApp?.startAppConfigSync()
    }

    fun addAppStateListener(appStateListener: AppStateListener) {
        appStateListeners.add(appStateListener)
    }

    fun removeAppStateListener(appStateListener: AppStateListener) {
        appStateListeners.remove(appStateListener)
    }

    /**
     * Used instead of create when storage is missing, and sets the state without notifying
     * listeners.
     */
    fun setSdCardMissing() {
        state = AppState.SD_CARD_MISSING
    }
}
