/*
 * Keeps one process-wide NewsPaywall. configure builds it from a meter that stores its counts in
 * shared preferences, reads time from a NormalClock and schedules period-change callbacks on
 * handler runners. paywall stays null until configure runs, and each later call replaces it with a
 * new paywall and meter.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import fi.selbenix.ads.NormalClock
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import java.util.Date

object NewsPaywallHolder {

    var paywall: NewsPaywall? = null

    fun configure(
        context: Context,
        newsPaywallMeterConfig: NewsPaywallMeterConfig,
        accessInformationProvider: IssueAccessInformationProvider,
        debugSubscriptionOverrideRequiresEntitlement: List<String>?,
    ) {
        val meter = NewsPaywallMeter(
            meterConfig = newsPaywallMeterConfig,
            meterDataStore = SharedPreferencesMeterDataStore(context),
            clock = NormalClock(),
            timerFactory = timerFactory(),
        )

        paywall = NewsPaywall(
            meter,
            accessInformationProvider,
            debugSubscriptionOverrideRequiresEntitlement,
        )
    }

    /**
     * Turns the fire date into a delay from now and schedules the function on a new HandlerRunner.
     * For example, a date 5000 ms ahead gives a 5000 ms delay.
     */
    private fun timerFactory(): (Date, () -> Unit) -> ScheduledRunner =
        { fireDate, function ->
            val delay = fireDate.time - Date().time
            HandlerRunner().apply { schedule(delay, function) }
        }
}
