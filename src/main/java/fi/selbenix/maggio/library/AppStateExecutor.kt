/*
 * Runs each command at once when MaggioStandalone is in the OK state. Otherwise it waits for the
 * next state change and then resubmits the command.
 */
package fi.selbenix.maggio.library

import java.util.concurrent.Executor

class AppStateExecutor : Executor {
    override fun execute(command: Runnable?) {
        if (MaggioStandalone.state == AppState.OK) {
            command?.run()
        }
        else {
            // Defer the command until the app state changes, then try again
            MaggioStandalone.addAppStateListener(object : MaggioStandalone.AppStateListener {
                override fun onAppStateChanged(appState: AppState, message: String?) {
                    // Removing itself first makes each listener one-shot, and a fresh listener is
                    // added if the command is deferred again.
                    MaggioStandalone.removeAppStateListener(this)
                    execute(command)
                }
            })
        }
    }
}
