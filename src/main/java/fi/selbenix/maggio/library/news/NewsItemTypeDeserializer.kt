/*
 * Tells Gson which concrete NewsItem to build from a JSON object's layout style. The value "ad"
 * yields a NewsBannerAd. Any other value yields a NewsArticle, which must then pass id and
 * publisherId checks. Input that is not an object, or that has neither layout key, is rejected
 * with IllegalStateException.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import java.lang.reflect.Type

class NewsItemTypeDeserializer : JsonDeserializer<NewsItem> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): NewsItem {
        // hasLayoutStyle and layoutStyle call asJsonObject, so this check must come first.
        if (!json.isJsonObject) throw IllegalStateException("Not a json object.")
        if (!hasLayoutStyle(json)) {
            throw IllegalStateException("Wrong format for NewsItem object, \"list_layout_style\" is mandatory.")
        }
        return when (layoutStyle(json.asJsonObject)) {
            "ad" -> context.deserialize(json, NewsBannerAd::class.java)
            else -> context.deserialize<NewsArticle>(json, NewsArticle::class.java)
                .also {
                    // uuid() is called only to see whether it throws. Any failure is reported as a
                    // missing or invalid id.
                    try {
                        it.uuid()
                    } catch (ex: Exception) {
                        throw IllegalStateException("Article without id or invalid id format.")
                    }

                    // The blank-value throw below is caught by this same catch, so a blank or an
                    // unreadable publisherId both end with the "without publisherId" message.
                    try {
                        if (it.publisherId.isBlank())
                            throw IllegalStateException("Article with empty publisherId.")
                    } catch (ex: Exception) {
                        throw IllegalStateException("Article without publisherId.")
                    }

                }
        }
    }

    /**
     * Only the presence of a key is checked here. Its value is read later in layoutStyle.
     */
    private fun hasLayoutStyle(element: JsonElement): Boolean =
        element.asJsonObject.has("list_layout_style") || element.asJsonObject.has("layout")

    // "list_layout_style" takes precedence over the older "layout" key
    private fun layoutStyle(jsonObject: JsonObject): String {
        return when {
            // With {"list_layout_style":"ad","layout":"x"} this returns "ad". asString throws if
            // the value is not a primitive.
            jsonObject.has("list_layout_style") -> jsonObject["list_layout_style"].asString
            jsonObject.has("layout") -> jsonObject["layout"].asString
            else -> throw IllegalStateException("does not contain layout style")
        }
    }
}
