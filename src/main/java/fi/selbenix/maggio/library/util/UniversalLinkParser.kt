/*
 * Classifies a URL by running a supplied JavaScript parse function in an embedded Duktape engine
 * and mapping its JSON reply onto UniversalLinkParserResult. The script text is evaluated again
 * with every call, followed by parse on the quoted URL. The reply's result_type selects the case,
 * with id, page_number or url filling it in. Any exception becomes None, and invalidate closes the
 * single engine created per parser.
 */
package fi.selbenix.maggio.library.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.duktape.Duktape
import fi.selbenix.common.Log
import org.json.JSONObject

internal class UniversalLinkParser(val universalLinkParserJs: String) {
    private val jsEngine = Duktape.create()

    private fun tryParse(url: String): UniversalLinkParserResult {
        // The url is passed as an escaped string literal so it cannot alter the script
        val jsCall = universalLinkParserJs + " \n JSON.stringify(parse(${JSONObject.quote(url)}));"
        val evaluatedResult = jsEngine.evaluate(jsCall)
        // If parse returns undefined, JSON.stringify yields undefined rather than a string, so
        // this maps to None.
        if (evaluatedResult !is String) return UniversalLinkParserResult.None
        if (evaluatedResult.isBlank()) return UniversalLinkParserResult.None
        // A parse returning null stringifies to the text null.
        if (evaluatedResult == "null") return UniversalLinkParserResult.None
        if (evaluatedResult == "undefined") return UniversalLinkParserResult.None
        val json = JSONObject(evaluatedResult)
        return when (json.optString("result_type")) {
            "none" -> UniversalLinkParserResult.None
            "article" -> {
                // An article without an id is treated as no match.
                val id = if (json.has("id")) json.getString("id") else return UniversalLinkParserResult.None
                UniversalLinkParserResult.Article(id)
            }
            "edition" -> {
                val id = if (json.has("id")) json.optString("id") else return UniversalLinkParserResult.None
                // page_number falls back to 1 when missing, so {"result_type":"edition","id":"x"}
                // becomes Edition("x", 1).
                val page = json.optInt("page_number", 1)
                UniversalLinkParserResult.Edition(id, page)
            }
            "section_front" -> {
                // When both id and url are present, id wins.
                if (json.has("id")) {
                    val id = json.getString("id")
                    UniversalLinkParserResult.SectionFront(id)
                } else if (json.has("url")) {
                    val jsonUrl = json.getJSONObject("url")
                    val path = jsonUrl.optString("path")

                    val gson = Gson()
                    // Missing params become "{}", so the result is an empty map rather than null.
                    val paramsJson: String = jsonUrl.optJSONObject("params")?.toString() ?: "{}"
                    val params: Map<String, String> =
                        gson.fromJson<Map<String, String>>(paramsJson, object : TypeToken<HashMap<String, String>>() {}.type) ?: mapOf<String,String>()

                    UniversalLinkParserResult.SectionFrontUrl(path, params)
                } else {
                    UniversalLinkParserResult.None
                }
            }
            else -> UniversalLinkParserResult.None
        }
    }

    fun parse(url: String): UniversalLinkParserResult {
        return try {
            tryParse(url)
        } catch (e: Exception) {
            // Errors are only logged at debug level and then swallowed.
            Log.debug("Error evaluating js $e")
            return UniversalLinkParserResult.None
        }
    }

    fun invalidate() {
        jsEngine.close()
    }
}
