/*
 * Runs a block after a delay; a lambda can implement it.
 */
package fi.selbenix.maggio.library.paywall

public fun interface ScheduledRunner {

    public fun schedule(delay: Long, runnable: () -> Unit)
}
