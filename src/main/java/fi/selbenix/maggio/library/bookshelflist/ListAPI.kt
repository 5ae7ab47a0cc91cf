/*
 * Builds authenticated HTTP requests for a remote list service but never sends them; the caller
 * runs the returned URLDownloadRequest. Add and delete append listId and itemId as path segments
 * to the base URL. Every builder attaches a bearer header taken from the JwtProvider. Each builder
 * can fail with AuthenticationNotFoundException or MalformedURLException.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.net.Uri

import com.google.gson.Gson

import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.entitlements.JwtProvider

import java.net.MalformedURLException
import java.net.URL

class ListAPI(
    private val baseUrl: String,
    private val gson: Gson,
    private val tokenProvider: JwtProvider?,
) {
    /**
     * Parsed once; buildUpon starts a fresh builder from it, so every request begins at the same
     * base path.
     */
    private val uri = Uri.parse(baseUrl)

    @Throws(AuthenticationNotFoundException::class)
    private fun headers(): Map<String, String> {
        // A null provider and a null token both lead here, so no request can be built without a
        // token.
        val authorization = tokenProvider?.jwt ?: throw AuthenticationNotFoundException()

        return mapOf(
            "Authorization" to "Bearer $authorization",
        )
    }

    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun addRequest(
        listId: String,
        itemId: String,
        content: Map<String, Any>,
    ): URLDownloadRequest {
        // appendPath encodes each segment; with listId "a" and itemId "b c", the base path gains
        // /a/b%20c.
        val url =
            uri.buildUpon()
                .appendPath(listId)
                .appendPath(itemId)
                .build()
                .toString()

        val method = URLDownload.RequestMethod.PUT
        // With an empty content map, the PUT has no body and no content type.
        val contentType = if (content.isEmpty()) null else ContentType.JSON

        val body =
            if (content.isEmpty()) {
                null
            } else {
                // Content is nested under a properties key, which matches the properties object
                // Gson reads into EditionBookmark; for example, {"properties":{"page_number":3}}.
                gson.toJson(
                    mapOf(
                        "properties" to content,
                    ),
                ).toByteArray()
            }

        return URLDownloadRequest(
            URL(url),
            method,
            headers(),
            contentType = contentType,
            body = body,
        )
    }

    /**
     * Uses the same URL as addRequest, but with DELETE and no body or content type.
     */
    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun deleteRequest(
        listId: String,
        itemId: String,
    ): URLDownloadRequest {
        val url =
            uri.buildUpon()
                .appendPath(listId)
                .appendPath(itemId)
                .build()
                .toString()

        val method = URLDownload.RequestMethod.DELETE

        return URLDownloadRequest(
            URL(url),
            method,
            headers(),
        )
    }

    /**
     * Targets the bare base URL, with no list or item segment. The method is left to
     * URLDownloadRequest's default.
     */
    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun getAllRequest(): URLDownloadRequest {
        return URLDownloadRequest(
            URL(baseUrl),
            headers = headers(),
        )
    }
}
