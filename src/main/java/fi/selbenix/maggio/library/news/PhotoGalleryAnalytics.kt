/*
 * Writes analytics events for the article photo gallery. Each entry point names one event, and
 * sendGalleryEvent builds it from the navigation source, the gesture, every article attribute and
 * the photo's attributes before passing it to LibraryAnalytics. Each step chains on the event
 * returned by withAttribute.
 */
package fi.selbenix.maggio.library.news

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.model.NewsPhoto

private fun addPhotoAttributes(event: Event, photo: NewsPhoto): Event {
    // The boolean requiredByHtml is recorded as the string "1" or "0".
    val result = event.
        withAttribute("photo.remote_url", photo.url).
        withAttribute("photo.caption", photo.caption).
        withAttribute("photo.local_name", photo.localName).
        withAttribute("photo.publisher_remote_url", photo.publisherUrl).
        withAttribute("photo.required_by_html", if(photo.requiredByHtml) "1" else "0")

    // analyticsData is parsed as JSON into a map, and each String key becomes a prefixed
    // attribute: {"section":"sports"} adds photo.analytics_data.section = "sports"; non-string
    // keys are skipped, a JSON null adds nothing, and Jackson throws on invalid JSON, which is not
    // caught here.
    val analyticsData = photo.analyticsData
    if (analyticsData != null) {
        @Suppress("UNCHECKED_CAST")
        val map = ObjectMapper().readValue(analyticsData, HashMap::class.java) as HashMap<Any?, Any?>?
        if (map != null) {
            return map.entries.fold(result) { event, variable ->
                val key = variable.key
                if (key is String) {
                    event.withAttribute("photo.analytics_data.$key", variable.value)
                } else {
                    event
                }
            }
        }
    }
    return result
}

private fun sendGalleryEvent(eventName: String, navigationSource: String, gesture: String, articleAnalyticsAttributes: Map<String, Any?>, photo: NewsPhoto) {
    val eventWithAttributes = Event.create(eventName)
        .withAttribute("NavigationSource", navigationSource)
        .withAttribute("Gesture", gesture)

    // The article attributes follow NavigationSource and Gesture, and the photo attributes are
    // added last.
    val eventWithArticleData = articleAnalyticsAttributes.entries.fold(eventWithAttributes) { event, (key, value) ->
        event.withAttribute(key, value)
    }

    val eventWithPhotoData = addPhotoAttributes(eventWithArticleData, photo)
    LibraryAnalytics.write(eventWithPhotoData)
}

/**
 * The three entry points differ only in the event name passed through.
 */
internal fun onGalleryOpen(navigationSource: String, gesture: String, articleAttributes: Map<String, Any?>, photo: NewsPhoto) =
    sendGalleryEvent("Article: Open slideshow", navigationSource, gesture, articleAttributes, photo)

internal fun onGalleryClose(navigationSource: String, gesture: String, articleAttributes: Map<String, Any?>, photo: NewsPhoto) =
    sendGalleryEvent("Article: Close slideshow", navigationSource, gesture, articleAttributes, photo)

internal fun onGalleryPhotoView(navigationSource: String, gesture: String, articleAttributes: Map<String, Any?>, photo: NewsPhoto) =
    sendGalleryEvent("Article: Slide view", navigationSource, gesture, articleAttributes, photo)
