/*
 * Downloads news article JSON and its assets through Cronet-backed HttpURLConnections. An
 * article's URL is the base URL plus the publisherId and a content_hash query. The fetched JSON is
 * parsed into a fresh NewsArticle, and the HTML or a named asset is taken from that copy rather
 * than from the caller's article. Most calls return a NewsNetworkingResult: a status of 300 or
 * above becomes HttpError, a caught exception is logged and becomes DownloadError, and missing
 * content becomes ContentError. fetchArticle returns null instead. Bodies are fully buffered in
 * memory before they are returned.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.webkit.MimeTypeMap
import fi.selbenix.common.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.chromium.net.CronetEngine

class NewsNetworking(
    private val cronetEngine: CronetEngine,
    private val remoteArticlesDownloadBaseURL: URL
) {
    private val mimeTypeMap: MimeTypeMap = MimeTypeMap.getSingleton()

    private fun connectionFromURL(url: URL): HttpURLConnection {
        // openConnection returns a URLConnection, so it is cast here. useCaches must be set before
        // connect(), which opens the connection immediately.
        return (cronetEngine.openConnection(url) as HttpURLConnection).apply {
            useCaches = true
            connect()
        }
    }

    private fun downloadArticle(stream: InputStream): NewsArticle {
        val output = ByteArrayOutputStream()
        download(stream, output)
        // Decodes the buffered body as UTF-8 before Gson parses it.
        val jsonString = output.toByteArray().toString(StandardCharsets.UTF_8)
        return NewsFeedParser.singleArticleGson().fromJson(jsonString, NewsArticle::class.java)
    }

    private fun fetchArticleContent(
        article: NewsArticle,
        onSuccessArticleWork: (newsArticle: NewsArticle) -> NewsNetworkingResult
    ): NewsNetworkingResult {
        return try {
            val connection = connectionFromArticle(article)
            val responseCode = connection.responseCode
            // Any status from 300 up, such as 304 or 404, becomes HttpError with that code. The
            // body is not read.
            if (responseCode >= 300) {
                connection.disconnect()
                NewsNetworkingResult.HttpError(responseCode)
            } else {
                onSuccessArticleWork.invoke(downloadArticle(connection.inputStream))
            }
        } catch (ex: Exception) {
            Log.error(ex)
            NewsNetworkingResult.DownloadError(ex)
        }
    }

    internal fun fetchAsset(url: URL, mimeType: String): NewsNetworkingResult {
        return try {
            val connection = connectionFromURL(url)
            val responseCode = connection.responseCode
            if (responseCode >= 300) {
                connection.disconnect()
                NewsNetworkingResult.HttpError(responseCode)
            } else {
                val output = ByteArrayOutputStream()
                download(connection.inputStream, output)
                // The body is copied into memory, so the returned stream no longer depends on the
                // connection. The MIME type is the caller's, not the server's.
                NewsNetworkingResult.Ok(ByteArrayInputStream(output.toByteArray()), mimeType)
            }
        } catch (ex: Exception) {
            Log.error(ex)
            NewsNetworkingResult.DownloadError(ex)
        }
    }

    private fun urlForArticle(article: NewsArticle): String {
        // A base path …/articles with publisherId p1 and hash abc gives
        // …/articles/p1?content_hash=abc. The publisherId is appended as an already-encoded
        // segment.
        return Uri.parse(remoteArticlesDownloadBaseURL.toString()).buildUpon().apply {
            appendEncodedPath(article.publisherId)
            appendQueryParameter("content_hash", article.contentHash)
        }.build().toString()
    }

    /**
     * Returns null on any status of 300 or above, or on any exception.
     */
    fun fetchArticle(article: NewsArticle): NewsArticle? =
        try {
            val connection = connectionFromArticle(article)
            if (connection.responseCode >= 300) {
                connection.disconnect()
                null
            } else {
                downloadArticle(connection.inputStream)
            }
        } catch (exception: Exception) {
            Log.error(exception)
            null
        }

    private fun connectionFromArticle(article: NewsArticle): HttpURLConnection =
        connectionFromURL(URL(urlForArticle(article)))

    fun fetchArticleAsset(article: NewsArticle, path: String): NewsNetworkingResult {
        // Named assets are searched first, then photos across all galleries in order. The first
        // localName that matches the path wins.
        return fetchArticleContent(article) { sucessArticle ->
            val assetURL = sucessArticle.assets?.firstOrNull { a -> a.localName == path }?.url
                ?.let { URL(it) }
            if (assetURL != null) return@fetchArticleContent fetchAsset(assetURL, mimeType(path, mimeTypeMap))
            val photoURL =
                sucessArticle.photoGalleries?.flatMap { gallery -> gallery.asIterable() }
                    ?.firstOrNull { photo -> photo.localName == path }?.url?.let { URL(it) }
            if (photoURL != null) return@fetchArticleContent fetchAsset(photoURL, mimeType(path, mimeTypeMap))
            // Reached when neither the assets nor the photos contain the path.
            return@fetchArticleContent NewsNetworkingResult.ContentError
        }
    }

    fun fetchArticleHtml(article: NewsArticle): NewsNetworkingResult {
        // Kotlin's toByteArray encodes the HTML as UTF-8.
        return fetchArticleContent(article) { successArticle ->
            successArticle.contentHTMLDocument?.let { html ->
                NewsNetworkingResult.Ok(ByteArrayInputStream(html.toByteArray()), "text/html")
            } ?: NewsNetworkingResult.ContentError
        }
    }

    /**
     * The MIME type is derived from the URL's path, and an empty string is passed when the path is
     * null.
     */
    fun fetchPhoto(url: String): NewsNetworkingResult =
        fetchAsset(
            url = URL(url),
            mimeType = mimeType(Uri.parse(url).path ?: "", mimeTypeMap)
        )
}
