/*
 * Deserializes a photo JSON object into NewsPhoto with Gson. remote_url is required; the other
 * string fields become null when they are missing or are not JSON strings. The two flags have
 * defaults, and analytics_data keeps its raw JSON text. The parseString helpers are internal and
 * can be used elsewhere in the package.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.lang.reflect.Type

class NewsPhotoParser : JsonDeserializer<NewsPhoto> {
    private companion object {
        private const val REMOTE_URL_KEY = "remote_url"
        private const val CAPTION_KEY = "caption"
        private const val LOCAL_NAME_KEY = "local_name"
        private const val PUBLISHER_REMOTE_URL_KEY = "publisher_remote_url"
        private const val REQUIRED_BY_HTML_KEY = "required_by_html"
        private const val ANALYTICS_DATA_KEY = "analytics_data"
        private const val SCALE_TO_DEVICE_DIMENSIONS_KEY = "scale_to_device_dimensions"
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, ctx: JsonDeserializationContext): NewsPhoto {
        // Throws if the element is not a JSON object.
        val root = json.asJsonObject
        val remoteUrl = parseString(REMOTE_URL_KEY, root)
        val caption = parseString(CAPTION_KEY, root)
        val localName = parseString(LOCAL_NAME_KEY, root)
        val publisherRemoteUrl = parseString(PUBLISHER_REMOTE_URL_KEY, root)

        // A missing or JSON-null value defaults to true.
        val requiredByHtml = root.get(REQUIRED_BY_HTML_KEY)?.takeIf { !it.isJsonNull }?.asBoolean ?: true
        // Keeps the element serialized as JSON text, so {"a":1} becomes the string {"a":1}, and an
        // explicit JSON null becomes the text null instead of a null value.
        val analyticsData = root.get(ANALYTICS_DATA_KEY)?.toString()
        // A missing or JSON-null value defaults to false.
        val scaleToDeviceDimensions = root.get(SCALE_TO_DEVICE_DIMENSIONS_KEY)?.takeIf { !it.isJsonNull }?.asBoolean ?: false

        // All fields are parsed first; only a missing or non-string remote_url rejects the whole
        // photo.
        if (remoteUrl == null) {
            throw Exception("Invalid NewsArticle dict")
        }

        return NewsPhoto(
            url = remoteUrl,
            caption = caption,
            localName = localName,
            publisherUrl = publisherRemoteUrl,
            requiredByHtml = requiredByHtml,
            analyticsData = analyticsData,
            canScale = scaleToDeviceDimensions,
        )
    }
}

internal fun parseString(key: String, dict: JsonObject): String? = parseString(dict.get(key))

/**
 * Returns text only for JSON string primitives; a number such as 5 or a boolean gives null, not
 * "5".
 */
internal fun parseString(element: JsonElement?): String? {
    if (element == null) return null
    if (!element.isJsonPrimitive) return null
    val primitive = element.asJsonPrimitive
    if (!primitive.isString) return null
    return primitive.asString
}
