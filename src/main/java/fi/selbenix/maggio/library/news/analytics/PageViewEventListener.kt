package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.NewsArticle

/**
 * Interface for page view events analytics event writer.
 */
interface PageViewEventListener {
    /**
     * Sent lowercased as the NavigationSource attribute; renaming a constant changes reported
     * values.
     */
    enum class PageViewEventNavigationSource {
        ARTICLE,
        SECTION_FRONT,
        SECTION_MENU,
        PUSH_NOTIFICATION
    }

    /**
     * Called when the reader is closing. Since page view durations are sent on page changes,
     * this marks the end of latest the page.
     */
    fun onClose()

    /**
     * Called when user navigates to an article page.
     */
    fun onNavigatedToPage(article: NewsArticle, navigationSource: PageViewEventNavigationSource, gesture: Gesture, section: String, paymeterRemainingCount: Int, paymeterConsumedCount: Int, paymeterFreeArticlesForPeriod: Int, paymeterConsumed: Boolean)

    /**
     * Called when user navigates to a paymeter overlay item.
     */
    fun onNavigatedToPageWithOverlay(article: NewsArticle)
}
