/*
 * Gson deserializer that turns a JSON array into a list of NewsAsset, skipping null elements with
 * a warning.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.model.NewsAsset
import java.lang.reflect.Type

internal class NewsAssetListDeserializer : JsonDeserializer<List<NewsAsset>> {

    private val gson = Gson()

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): List<NewsAsset>? {
        // A null json yields null rather than an empty list.
        json ?: return null
        val newsAssets = mutableListOf<NewsAsset>()
        // asJsonArray throws if the element is not a JSON array.
        json.asJsonArray.forEach { item ->
            if (item is JsonNull) {
                Log.warn { "Null elements in news asset list" }
            } else {
                // Each element is parsed by a plain Gson instance, so adapters registered on the
                // calling context are not applied here.
                newsAssets.add(gson.fromJson(item, NewsAsset::class.java))
            }
        }

        return newsAssets
    }
}
