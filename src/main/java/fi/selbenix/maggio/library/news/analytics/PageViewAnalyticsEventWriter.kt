/*
 * Times article page views. Each navigation first writes the pending page-view event with its
 * PageViewDuration, then stores a new pending event and start time. onClose writes the last
 * pending event. Navigation handling runs on the CPU executor, while onClose runs on its caller's
 * thread.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticle
import java.util.concurrent.TimeUnit

class PageViewAnalyticsEventWriter : PageViewEventListener {
    /**
     * Holds the page currently being viewed. It is null when no page view is open.
     */
    private var pendingPageViewEvent: Event? = null
    /**
     * A value of 0 marks that no page view is timing, and sendPendingEvent skips in that case.
     */
    private var pendingPageViewEventStartTime: Long = 0

    private val backgroundExecutor = ExecutorPool.cpuExecutor

    private fun addEvent(article: NewsArticle, navigationSource: PageViewEventListener.PageViewEventNavigationSource, gesture: Gesture, section: String, paymeterRemainingCount: Int, paymeterConsumedCount: Int, paymeterFreeArticlesForPeriod: Int, paymeterConsumed: Boolean) {
        // Timing starts before the event is built, so attribute and article parsing time counts
        // toward the duration.
        pendingPageViewEventStartTime = System.nanoTime()
        var event = Event.create(EVENT_ARTICLE_PAGE_VIEW).withAttribute(ATTRIBUTE_GESTURE, gesture.value)
        event = event.withAttribute(ATTRIBUTE_NAVIGATION_SOURCE, navigationSource.toString().lowercase())
        event = event.withAttribute(ATTRIBUTE_SECTION, section)
        event = event.withAttribute(ATTRIBUTE_PAYMETER_REMAINING_COUNT, paymeterRemainingCount)
        event = event.withAttribute(ATTRIBUTE_PAYMETER_COSUMED_COUNT, paymeterConsumedCount)
        event = event.withAttribute(ATTRIBUTE_PAYMETER_FREE_ARTICLES_FOR_PERIOD, paymeterFreeArticlesForPeriod)
        event = event.withAttribute(ATTRIBUTE_PAYMETER_CONSUMED, paymeterConsumed)

        pendingPageViewEvent = libraryEventWithArticleParameters(event, article)
    }

    private fun sendPendingEvent() {
        val pendingEvent = pendingPageViewEvent ?: return
        if (pendingPageViewEventStartTime == 0L) return

        // Truncated to whole seconds, so 2,900,000,000 ns becomes 2.
        val pageViewDuration = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - pendingPageViewEventStartTime)
        LibraryAnalytics.write(pendingEvent.withAttribute("PageViewDuration", pageViewDuration))
        // Reset both fields so that a second onClose or an overlay navigation does not write the
        // same event again.
        pendingPageViewEvent = null
        pendingPageViewEventStartTime = 0
    }

    /**
     * Called when the reader is closing. Since page view durations are sent on page changes,
     * this marks the end of latest the page.
     */
    override fun onClose() {
        sendPendingEvent()
    }

    /**
     * Called when user navigates to an article page. Sends the pending page view
     * and starts a new one.
     */
    override fun onNavigatedToPage(article: NewsArticle, navigationSource: PageViewEventListener.PageViewEventNavigationSource, gesture: Gesture, section: String, paymeterRemainingCount: Int, paymeterConsumedCount: Int, paymeterFreeArticlesForPeriod: Int, paymeterConsumed: Boolean) {
        backgroundExecutor.execute {
            // Flushing before adding makes the previous page get its own duration before its event
            // is replaced.
            sendPendingEvent()
            addEvent(article, navigationSource, gesture, section, paymeterRemainingCount, paymeterConsumedCount, paymeterFreeArticlesForPeriod, paymeterConsumed)
        }
    }

    /**
     * Called when user navigates to a paymeter overlay item. Sends the pending page view
     * and an overlay display event.
     */
    override fun onNavigatedToPageWithOverlay(article: NewsArticle) {
        backgroundExecutor.execute {
            // This ends the pending view but starts none, so time spent on the overlay is not
            // counted as a page view. The overlay event carries only article parameters.
            sendPendingEvent()

            val event = libraryEventWithArticleParameters(Event.create(EVENT_PAYMETER_OVERLAY_DISPLAY), article)
            LibraryAnalytics.write(event)
        }
    }
}
