/*
 * Schedules a function with postDelayed, delay in milliseconds, on the handler from
 * AndroidVersionUtils.currentLooperHandler.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.utils.AndroidVersionUtils

internal class HandlerRunner : ScheduledRunner {
    override fun schedule(delay: Long, function: () -> Unit) {
        AndroidVersionUtils.currentLooperHandler().postDelayed(Runnable { function() }, delay)
    }
}
