/*
 * Adapts the analytics token download callbacks to a single emitter, reporting launch progress and
 * emitting the token on success, and failing with the user token launch error otherwise.
 */
package fi.selbenix.maggio.library

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.common.Log
import fi.selbenix.rxjava.SingleEmitter

internal class GetUserTokenListener(
    private val app: MaggioStandaloneApp,
    private val emitter: SingleEmitter<String>
) : IAnalyticsUserTokenDownloader.TokenListener {
    override fun onReceivedToken(userToken: String) {
        app.launchLogListener.onStepCompleted(LaunchCompletedSteps.GET_USER_TOKEN.value)
        app.launchLogListener.onLogChanged("Getting user token, done!")

        emitter.onSuccess(userToken)
    }

    override fun onFailedTokenDownload() {
        app.launchLogListener.onLogChanged("Getting user token, failed!")
        Log.error("could not get user token")
        // The exception message is the error's code, not readable text.
        emitter.onError(Exception(LaunchError.USER_TOKEN.code))
    }
}
