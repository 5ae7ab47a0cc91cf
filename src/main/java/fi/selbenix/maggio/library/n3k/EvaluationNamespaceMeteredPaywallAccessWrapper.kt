/*
 * Turns a metered paywall access value into boolean flags, so expressions can test the access kind
 * by name instead of comparing enum values.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsArticle

class EvaluationNamespaceMeteredPaywallAccessWrapper(
    val access: NewsArticle.MeteredPaywallAccess,
) : EvaluationNamespace {

    /**
     * Each flag is true only for its matching access value; an unrecognised name returns null
     * rather than false.
     */
    override fun get(name: String): Any? {
        return when (name) {
            "isFree" -> access == NewsArticle.MeteredPaywallAccess.FREE
            "isMetered" -> access == NewsArticle.MeteredPaywallAccess.METERED
            "isNoAccess" -> access == NewsArticle.MeteredPaywallAccess.NO_ACCESS
            else -> null
        }
    }
}
