package fi.selbenix.maggio.library.paywall

/**
 * Listener for changes in the paywall's state as a whole (meter, entitlements).
 */
interface NewsPaywallStateListener {
    /**
     * The whole paywall is passed, so listeners read whatever state they need from it.
     */
    fun newsPaywallDidChangeState(newsPaywall: NewsPaywall)
}
