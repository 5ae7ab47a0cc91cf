/*
 * Gson deserializer for arrays of feed items. It keeps each element that deserializes as a
 * NewsItem and logs and drops the rest, so one bad item does not fail the whole array.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.common.Log
import java.lang.reflect.Type

class NewsItemTypeArrayDeserializer: JsonDeserializer<Array<NewsItem>> {
    /**
     * Throws if json is not an array. Surviving items keep their order.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Array<NewsItem> {
        val jsonArray = json.asJsonArray
        val items = mutableListOf<NewsItem>()
        jsonArray.forEach { jsonElement ->
            try {
                val item: NewsItem = context.deserialize(jsonElement, NewsItem::class.java)
                items.add(item)
            } catch (e: Exception) {
                Log.error("Skipping invalid news item $jsonElement - $e")
            }
        }
        return items.toTypedArray()
    }
}
