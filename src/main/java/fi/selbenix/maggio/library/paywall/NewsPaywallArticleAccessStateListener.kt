package fi.selbenix.maggio.library.paywall

import java.util.UUID

/**
 * Listener for changes in how an article can be accessed.
 */
fun interface NewsPaywallArticleAccessStateListener {

    /**
     * @param paywall the paywall
     * @param article UUID of the article
     */
    fun newsPaywallDidChangeAccessState(
        paywall: NewsPaywall,
        article: UUID
    )
}
