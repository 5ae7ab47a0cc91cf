/*
 * Launch failure callback that reports the error to the listener, then schedules another launch
 * attempt.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Log

internal class MaggioStandaloneAppLaunchRetry(
    private val app: MaggioStandaloneApp
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Log.error("Could not get everything required for launch, retrying")
        app.appLaunchListener?.onAppInitializationFailed(throwable.message ?: LaunchError.UNKNOWN.code)
        // After 5000 ms, MaggioStandaloneAppRunnable with id 0 calls
        // MaggioStandaloneApp.runDeferred.
        app.assetPackDownloadRetryHandler.postDelayed(MaggioStandaloneAppRunnable(app, 0), 5000L)
    }
}
