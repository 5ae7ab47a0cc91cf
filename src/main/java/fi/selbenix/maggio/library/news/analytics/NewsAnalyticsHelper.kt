package fi.selbenix.maggio.library.news.analytics

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticle

internal const val EVENT_PAYMETER_OVERLAY_DISPLAY = "Paymeter overlay: Display"

internal const val EVENT_ARTICLE_PHOTOGALLERY_OPEN = "Article: Open slideshow"
internal const val EVENT_ARTICLE_PHOTOGALLERY_CLOSE = "Article: Close slideshow"
internal const val EVENT_ARTICLE_PHOTOGALLERY_VIEW = "Article: Slide view"

internal const val EVENT_ARTICLE_CLOSED = "Article: closed"
internal const val EVENT_ARTICLE_PAGE_VIEW = "Article: page view"

internal const val ATTRIBUTE_GESTURE = "Gesture"
internal const val ATTRIBUTE_NAVIGATION_SOURCE = "NavigationSource"
internal const val ATTRIBUTE_SECTION = "Section"

internal const val ATTRIBUTE_PAYMETER_REMAINING_COUNT = "PaymeterRemainingCount"
internal const val ATTRIBUTE_PAYMETER_COSUMED_COUNT = "PaymeterConsumedCount"
internal const val ATTRIBUTE_PAYMETER_FREE_ARTICLES_FOR_PERIOD = "FreeArticlesForPeriod"
internal const val ATTRIBUTE_PAYMETER_CONSUMED = "PaymeterConsumed"

internal const val ATTRIBUTE_PAYMETER_OVERLAY = "PaymeterOverlay"

/**
 * Convenience function to add article related parameters to an analytics event. Contains
 * the parameters of the article itself and of the articles analyticsData object.
 *
 * @param sourceEvent Event to add the article parameters to.
 * @param article Article containing the analytics parameter data.
 * @return Event that can be send with LibraryAnalytics.write
 */
internal fun libraryEventWithArticleParameters(sourceEvent: Event, article: NewsArticle) : Event {
    var returnEvent = sourceEvent
    analyticsParametersFromArticle(article).forEach { (key, value) ->
        returnEvent = returnEvent.withAttribute(key, value)
    }

    return returnEvent
}

/**
 * Convenience function to send article related analytics events. Contains the parameters
 * of the article itself and of the articles analyticsData object.
 *
 * @param eventName Name of the event.
 * @param article Article containing the analytics parameter data.
 * @param navigationSource How user navigated to the article page.
 * @param gesture Gesture used to initiate the action.
 * @param section Current reading section.
 * @return Event that can be send with LibraryAnalytics.write
 */
internal fun articleEventWithName(
    eventName: String,
    article: NewsArticle,
    navigationSource: PageViewEventListener.PageViewEventNavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    paymeterFreeArticlesForPeriod: Int,
    paymeterConsumed: Boolean) : Event {

    // Navigation source is lowercased, so SECTION_FRONT is sent as "section_front".
    var event = Event.create(eventName).withAttribute(ATTRIBUTE_GESTURE, gesture.value)
    event = event.withAttribute(ATTRIBUTE_NAVIGATION_SOURCE, navigationSource.toString().lowercase())
    event = event.withAttribute(ATTRIBUTE_SECTION, section)
    event = event.withAttribute(ATTRIBUTE_PAYMETER_REMAINING_COUNT, paymeterRemainingCount)
    event = event.withAttribute(ATTRIBUTE_PAYMETER_COSUMED_COUNT, paymeterConsumedCount)
    event = event.withAttribute(ATTRIBUTE_PAYMETER_FREE_ARTICLES_FOR_PERIOD, paymeterFreeArticlesForPeriod)
    event = event.withAttribute(ATTRIBUTE_PAYMETER_CONSUMED, paymeterConsumed)

    // Article parameters are added last and overwrite any same-named attribute set above.
    return libraryEventWithArticleParameters(event, article);
}

/**
 * Convenience function to send article view close related analytics events. Contains the
 * parameters of the article itself and of the articles analyticsData object.
 *
 * @param article Article containing the analytics parameter data.
 * @param navigationSource How user navigated to the article page.
 * @param gesture Gesture used to initiate the action.
 * @param section Current reading section.
 */
internal fun onArticlesViewClosed(
    article: NewsArticle,
    navigationSource: PageViewEventListener.PageViewEventNavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    paymeterFreeArticlesForPeriod: Int,
    paymeterConsumed: Boolean) {
    val event = articleEventWithName(EVENT_ARTICLE_CLOSED,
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

/**
 * Returns null when analyticsData is null or not a JSON object, rather than throwing.
 */
internal fun analyticsDataFromArticle(article: NewsArticle) : HashMap<*,*>? {
    return try {
        val objectMapper = ObjectMapper(null)
        objectMapper.readValue(article.analyticsData, HashMap::class.java)
    } catch (e: Exception) {
        null
    }
}

internal fun analyticsSectionDataFromTabConfig(configuration: TabConfiguration?): HashMap<*,*>? {
    if (configuration == null) return null

    return try {
        val objectMapper = ObjectMapper(null)
        objectMapper.readValue(configuration.analyticsData, HashMap::class.java)
    } catch (e: Exception) {
        null
    }
}

/* Parse the article and its analyticsData into a map of parameters for analytics purposes. */
fun analyticsParametersFromArticle(article: NewsArticle) : Map<String, Any> {
    // Round-trips the article through Gson JSON so its serialized field names become the parameter
    // keys.
    val articleAsJson = Gson().toJson(article) ?: return HashMap<String, Any>()
    @Suppress("UNCHECKED_CAST")
    val articleAsHashMap = (try {
        // Parse failure yields an empty map, so only analyticsData parameters are reported.
        ObjectMapper(null).readValue(articleAsJson, HashMap::class.java) as HashMap<kotlin.Any, kotlin.Any>?
    } catch (e: Exception) {
        HashMap<kotlin.Any, kotlin.Any>()
    }) ?: HashMap<kotlin.Any, kotlin.Any>()

    /* Remove irrelevant keys from article object. */
    listOf("analytics_data", "content_html_document", "photos", "assets").forEach {
        // These fields are either reported separately under analytics_data or too large to send as
        // attributes.
        articleAsHashMap.remove(it) }

    @Suppress("UNCHECKED_CAST")
    val analyticsDataAsHashMap: HashMap<kotlin.Any, kotlin.Any>? = if (article.analyticsData != null)
        // Like the lines above, a malformed analyticsData string is treated as absent rather than
        // thrown out of this function.
        analyticsDataFromArticle(article) as HashMap<kotlin.Any, kotlin.Any>?
    else null

    val parsedParameters = HashMap<String, Any>()

    /* First iterate through objects inside analytics data, prepend all keys with "article.analytics_data.". */
    analyticsDataAsHashMap?.forEach { (key, value) ->
        if (key is String && value != null)
            // Null values are dropped here, but article fields below keep nulls as Gson emitted
            // them.
            parsedParameters["article.analytics_data.$key"] = value
    }

    /* Now iterate through objects in the article itself , prepend all keys with "article.". */
    articleAsHashMap.forEach { (key, value) ->
        if (key is String)
            // Written after analyticsData, so "article.*" and "article.analytics_data.*" never
            // collide; e.g. "id" becomes "article.id".
            parsedParameters["article.$key"] = value
    }

    return parsedParameters
}
