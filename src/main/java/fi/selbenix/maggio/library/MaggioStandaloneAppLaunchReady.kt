/*
 * Runs once launch prerequisites succeed: it installs the JWT provider and configures analytics,
 * paywall, Picasso and offline caching, then signals readiness, refreshes content and registers
 * the launch event.
 */
package fi.selbenix.maggio.library

internal class MaggioStandaloneAppLaunchReady(
    private val app: MaggioStandaloneApp
) : (MaggioStandaloneAppLaunchResult) -> Unit {
    override fun invoke(result: MaggioStandaloneAppLaunchResult) {
        Provider.jwtProvider.set(app.jwtProvider())
        app.setUserTokenInAnalytics(result.userToken)
        app.configurePaywallHtmlProvider()
        app.configurePicasso(result.cronetEngine)
        // Offline article caching is set up only when a Cronet engine is present.
        result.cronetEngine?.let {
            app.configureOfflineArticlesCacher(it)
        }
        app.launchLogListener.onLogChanged("App ready to launch")
        app.launchLogListener.onStepCompleted(LaunchCompletedSteps.APP_READY_TO_LAUNCH.value)
        app.appLaunchListener?.onAppReadyToLaunch()
        app.refreshContentAfterLaunch()
        app.registerLaunchEvent()
    }
}
