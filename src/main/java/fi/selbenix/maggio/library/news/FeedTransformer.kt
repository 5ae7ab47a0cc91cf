/*
 * Runs a JavaScript filter function over a feed JSON string in a new Duktape engine, passing an
 * identifier and the analytics context, and returns the JSON string it produces. When the
 * identifier is null, evaluation throws, or the result is blank, "null" or "undefined", the
 * unchanged input is returned instead.
 */
package fi.selbenix.maggio.library.news

import com.squareup.duktape.Duktape
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.maggio.library.Provider
import org.json.JSONObject

class FeedTransformer(private val feedFilterFunctionJs: String) {

    fun transform(feedJson: String, identifier: String?): String {
        if (identifier == null) {
            Log.debug("transform function can't be used, identifier is null")
            return feedJson
        }
        val analyticsContextProvider =
            Provider.analyticsContextProvider.get()?.analyticsContext()
        val jsonContext = AnalyticsJsonWrapper(analyticsContextProvider)

        val duktape = Duktape.create()
        // The script must define a global filter(identifier, feed, context). All three inputs are
        // embedded as quoted JS string literals and parsed inside the engine, so quotes or
        // newlines in them cannot break the script.
        val js =
            """
            $feedFilterFunctionJs
            
            var feedInput = ${JSONObject.quote(feedJson)};

            JSON.stringify(filter(${JSONObject.quote(identifier)}, JSON.parse(feedInput), JSON.parse(${JSONObject.quote(jsonContext.toString())})));
            
        """
        val result = try {
            duktape.evaluate(js) as String
        } catch (e: Exception) {
            Log.debug("error using the transform function")
            Log.error(e)
            // The engine is closed on both the error path and the success path.
            duktape.close()
            return feedJson
        }
        duktape.close()

        if (result == "undefined" || result == "null" || result.isBlank()) {
            Log.debug("no results from the transform function")
            return feedJson
        }
        return result
    }
}
