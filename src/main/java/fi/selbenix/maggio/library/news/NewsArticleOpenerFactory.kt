package fi.selbenix.maggio.library.news

/**
 * Makes a [NewsArticleOpener] for the screen that registered the factory; null when none can be
 * made yet.
 */
interface NewsArticleOpenerFactory {
    /**
     * Each call makes a new opener; callers must handle null.
     */
    fun newArticleOpener(): NewsArticleOpener?
}
