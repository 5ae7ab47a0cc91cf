package fi.selbenix.common.ui

import androidx.collection.LruCache
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.QueryKeyValuePair
import fi.selbenix.common.extensions.queryParams
import fi.selbenix.common.networking.queryStringFromQueryParams
import java.net.MalformedURLException
import java.net.URL

/**
 * Takes image URLs that come from publication files and need specific sizes and resolutions and
 * builds the appropriate URLs.
 */
object ScaledImageUrlProvider {
    /**
     * Holds at most 1024 built URLs; the least recently used entry is dropped first.
     */
    private val urlCache = LruCache<CoverUrlCacheKey, String>(1024)

    /**
     * Possible values for cover modes.
     *
     * - `crop` fills the size given while keeping the original aspect ratio but cropping as needed.
     * - `fit` fits the entire image inside the given size dimensions, keeping the original aspect ratio and no cropping.
     * - `stretch` ignores original aspect ratio and fills the entire image to the given size.
     */
    enum class ScaledImageMode {
        CROP,
        FIT,
        STRETCH;

        // Lowercase value sent as the `mode` query parameter.
        internal val modeString: String
            get() = when (this) {
                CROP -> "crop"
                FIT  -> "fit"
                STRETCH -> "stretch"
            }
    }

    fun scaledImageUrl(
        imageUrl: String,
        targetSize: IntSize,
        scale: Int,
        mode: ScaledImageMode = ScaledImageMode.STRETCH,
        centerX: Float? = null,
        centerY: Float? = null,
    ): String = scaledImageUrl(imageUrl, targetSize.width, targetSize.height, mode, scale, centerX, centerY)

    fun centeredImageUrl(
        imageUrl: String,
        centerX: Float? = null,
        centerY: Float? = null,
    ): String {
        // Both centers are needed; if either is null, the URL is returned untouched.
        if (centerX == null || centerY == null) return imageUrl

        val url = try {
            URL(imageUrl)
        } catch (e: MalformedURLException) {
            Log.error(e)
            return imageUrl
        }

        val queryParams = centeredQueryParamsByModifyingOriginalParams(url, centerX, centerY)
        return urlStringByReplacingQuery(url, queryStringFromQueryParams(queryParams))
    }

    fun scaledImageUrl(
        imageUrl: String,
        width: Int,
        height: Int,
        mode: ScaledImageMode = ScaledImageMode.STRETCH,
        scale: Int,
        centerX: Float? = null,
        centerY: Float? = null,
    ): String {
        // Centering runs first so the cache key covers the center parameters as well as the base
        // URL.
        val centeredImagedUrl = centeredImageUrl(imageUrl, centerX, centerY)
        val cacheKey = CoverUrlCacheKey(centeredImagedUrl, width, height, mode, scale)
        // A cache hit skips URL parsing and query rebuilding.
        urlCache[cacheKey]?.let { cachedUrlString -> return cachedUrlString }

        val url = try {
            URL(centeredImagedUrl)
        } catch (e: MalformedURLException) {
            Log.error(e)
            // An unparsable URL is returned as given and is not cached.
            return centeredImagedUrl
        }

        val queryParams = queryParamsByModifyingOriginalParams(url, width, height, scale, mode)
        val updatedUrl = urlStringByReplacingQuery(url, queryStringFromQueryParams(queryParams))

        urlCache.put(cacheKey, updatedUrl)
        return updatedUrl
    }

    /**
     * Creates a new list of query parameters using the parameters in the original URL. If the original
     * URL has query parameters with keys `width`, `height` or `mode`, they are not copied over to the new
     * list and instead new values for them are used.
     */
    private fun queryParamsByModifyingOriginalParams(
        url: URL,
        width: Int,
        height: Int,
        scale: Int,
        mode: ScaledImageMode,
    ): List<QueryKeyValuePair> {
        val queryParams = url.queryParams()
        // Dropping existing keys keeps each key once in the rebuilt query.
        val modifiedQueryParams = queryParams
                .filterNot { it.key == "width" || it.key == "height" || it.key == "mode" }
                .toMutableList()

        // Kept parameters come first, then the new ones; width 300, height 200, scale 2, CROP
        // appends "width=300&height=200&dpr=2&mode=crop".
        modifiedQueryParams += QueryKeyValuePair("width", width.toString())
        modifiedQueryParams += QueryKeyValuePair("height", height.toString())
        modifiedQueryParams += QueryKeyValuePair("dpr", scale.toString())
        modifiedQueryParams += QueryKeyValuePair("mode", mode.modeString)

        return modifiedQueryParams
    }

    /**
     * Creates a new list of query parameters using the parameters in the original URL. If the original
     * URL has query parameters with keys `center-x` or `center-y`, they are not copied over to the new
     * list and instead new values for them are used.
     */
    private fun centeredQueryParamsByModifyingOriginalParams(
        url: URL,
        centerX: Float,
        centerY: Float,
    ): List<QueryKeyValuePair> {
        val queryParams = url.queryParams()
        // Other parameters keep their original order ahead of the new center values.
        val modifiedQueryParams = queryParams
                .filterNot { it.key == "center-x" || it.key == "center-y" }
                .toMutableList()

        // Float.toString gives values such as "0.5".
        modifiedQueryParams += QueryKeyValuePair("center-x", centerX.toString())
        modifiedQueryParams += QueryKeyValuePair("center-y", centerY.toString())

        return modifiedQueryParams
    }

    private fun urlStringByReplacingQuery(url: URL, newQuery: String): String {
        var urlString = url.toString()

        // A non-blank query is swapped inside the full URL string; otherwise the new query is
        // appended after "?".
        if (!url.query.isNullOrBlank()) {
            urlString = urlString.replace(url.query, newQuery)
        } else {
            urlString += "?$newQuery"
        }

        return urlString
    }

    /**
     * Data class equality compares all five fields, so equal inputs hit the same cache entry.
     */
    data class CoverUrlCacheKey(
        val imageUrl: String,
        val width: Int,
        val height: Int,
        val mode: ScaledImageMode,
        val scale: Int,
    )
}
