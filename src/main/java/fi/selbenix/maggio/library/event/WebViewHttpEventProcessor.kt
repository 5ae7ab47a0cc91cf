/*
 * Turns a WebView procedure call into an analytics event and writes it. processEvent first filters
 * by procedure name, then eventFromParameters parses the JSON parameters. The article parameters
 * are merged in next, and triggerAnalyticsEvent writes the result. The class holds no state, so
 * one instance can serve any number of calls.
 */
package fi.selbenix.maggio.library.event

import com.fasterxml.jackson.databind.ObjectMapper

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters

/**
 * Turns richie.* function calls coming from a WebView into analytics events, enriched with the
 * article's parameters when an article is given, and passes them to LibraryAnalytics.
 */
internal class WebViewHttpEventProcessor {
    fun processEvent(procedureName: String?, parameters: String?, article: NewsArticle? = null) {
        // A null procedure name returns through the elvis operator. A name that
        // shouldInterceptEvent rejects returns here too.
        if (!(procedureName?.let { shouldInterceptEvent(it) } ?: return)) {
            return
        }
        when (procedureName) {
            "richie.triggerAnalyticsEvent" -> {
                // If the parameters are null or have the wrong shape, eventFromParameters returns
                // null and nothing is written.
                eventFromParameters(parameters)?.let { analyticsEvent ->
                    article?.let {
                        libraryEventWithArticleParameters(analyticsEvent, it)
                    } ?: analyticsEvent
                }?.let { libEvent ->
                    triggerAnalyticsEvent(libEvent)
                }
            }
            else -> Log.info("Function not supported: $procedureName")
        }
    }

    private fun shouldInterceptEvent(proc: String) =
        when (proc) {
            "richie.triggerAnalyticsEvent" -> true
            else -> false
        }

    /**
     * The expected shape is {"payload":{"name":...,"params":{...}}}. For example,
     * {"payload":{"name":"Video play","params":{"id":"7"}}} yields the event "Video play" with the
     * attribute id = "7".
     */
    private fun eventFromParameters(params: String?): Event? {
        if (params == null) {
            return null
        }

        // readValue throws on malformed JSON. The casts below throw if payload, name or params is
        // not the expected type. None of these exceptions is caught here.
        @Suppress("UNCHECKED_CAST")
        val arbitraryJsonMap = ObjectMapper().readValue(params, HashMap::class.java) as Map<String, Any>

        // A missing payload key, or a payload lacking either name or params, is logged and yields
        // null.
        if (arbitraryJsonMap.containsKey("payload").not()) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $params")
            return null
        }

        @Suppress("UNCHECKED_CAST")
        val payloadMap = arbitraryJsonMap["payload"] as Map<String, Any>

        val availableKeys = payloadMap.keys
        return if ("name" in availableKeys && "params" in availableKeys) {
            val eventName = payloadMap["name"] as String

            @Suppress("UNCHECKED_CAST")
            val eventParams = payloadMap["params"] as Map<String?, Any>
            Event
                .create(eventName)
                .let { event ->
                    eventParams.iterator().asSequence().fold(event) { semiEnrichedEvent, entry ->
                        val key = entry.key
                        val value = entry.value
                        // Entries whose key is not a String are skipped. Values are added exactly
                        // as parsed, including numbers and nested maps.
                        if(key is String) semiEnrichedEvent.withAttribute(key, value) else semiEnrichedEvent
                    }
                }
        } else {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $params")
            null
        }
    }

    private fun triggerAnalyticsEvent(event: Event) {
        LibraryAnalytics.write(event)
    }
}
