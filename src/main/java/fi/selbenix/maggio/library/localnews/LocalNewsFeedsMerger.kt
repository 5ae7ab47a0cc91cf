/*
 * Merges several feed JSON strings into one by running a merge function, supplied as script text,
 * in an embedded Duktape JavaScript engine. Jackson pulls the articles list out of each feed. The
 * lists are placed into a script that calls merge(feeds), and the stringified result is returned.
 */
package fi.selbenix.maggio.library.localnews

import com.fasterxml.jackson.databind.ObjectMapper
import com.squareup.duktape.Duktape
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapperArray
import fi.selbenix.common.tryCatch

class LocalNewsFeedsMerger(private val functionProvider: () -> String?) {

    fun merge(feeds: List<String>): String? {
        if (feeds.isEmpty()) {
            return null
        }

        // Returns null when the provider gives no function; each call creates its own engine.
        return functionProvider.invoke()?.let { mergeFunction ->
            val duktape = Duktape.create()

            val articleLists =
                feeds.mapNotNull {
                    // Feeds that do not parse to a map holding a list under articles are dropped.
                    tryCatch {
                        ObjectMapper()
                            .readValue(it, HashMap::class.java)
                            ?.get("articles")
                            .takeIf { node -> node is List<*> } as? List<*>
                            ?: return@tryCatch null
                    }
                }

            // Runs the merge function over the article lists of all feeds
            val result =
                try {
                    duktape.evaluate("""
            $mergeFunction

            var feeds = ${AnalyticsJsonWrapperArray(articleLists)}

            var mergedFeed = { "articles" : merge(feeds) }

            JSON.stringify(mergedFeed)
        
        """) as String
                } catch (ex: Exception) {
                    Log.error(ex)

                    duktape.close()
                    // The engine is closed here as well, because this early return skips the close
                    // below.
                    return null
                }
            // After closing, the outer takeIf turns a blank result, or the literal strings
            // undefined or null, into a null return.
            duktape.close()
            result
        }?.takeIf { it != "undefined" && it != "null" && it.isNotBlank() }
    }
}
