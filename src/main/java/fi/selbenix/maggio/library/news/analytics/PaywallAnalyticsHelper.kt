/*
 * Writes paywall analytics events. The paymeter-consumed event carries the same gesture,
 * navigation, section and paymeter attributes as other article events. The get-access event
 * carries only the article parameters.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticle

internal const val EVENT_ARTICLE_PAYMETER_CONSUMED = "Article: paymeter consumed"
internal const val EVENT_ARTICLE_GET_ACCESS_TAPPED = "Article: Get access tapped"

internal fun onArticlePaymeterConsumed(
    article: NewsArticle,
    navigationSource: PageViewEventListener.PageViewEventNavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    paymeterFreeArticlesForPeriod: Int,
    paymeterConsumed: Boolean) {
    // This event is built through articleEventWithName, so its attributes match the article closed
    // event apart from the name.
    val event = articleEventWithName(EVENT_ARTICLE_PAYMETER_CONSUMED,
        article,
        navigationSource,
        gesture,
        section,
        paymeterRemainingCount,
        paymeterConsumedCount,
        paymeterFreeArticlesForPeriod,
        paymeterConsumed)

    LibraryAnalytics.write(event)
}

internal fun onPaymeterGetAccessTapped(
    article: NewsArticle) {
    // The event is written immediately on the caller's thread, with no page-view timing.
    LibraryAnalytics.write(
        libraryEventWithArticleParameters(
            Event.create(EVENT_ARTICLE_GET_ACCESS_TAPPED), article))
}
