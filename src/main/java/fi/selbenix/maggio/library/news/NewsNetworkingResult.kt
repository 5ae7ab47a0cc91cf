/*
 * Closed set of news download outcomes: content with its MIME type, an HTTP status, missing
 * content, or a caught exception.
 */
package fi.selbenix.maggio.library.news

import java.io.InputStream

sealed class NewsNetworkingResult {
    data class Ok(val content: InputStream, val mimeType: String) : NewsNetworkingResult()

    data class HttpError(val responseCode: Int) : NewsNetworkingResult()

    object ContentError : NewsNetworkingResult()

    data class DownloadError(val exception: Exception) : NewsNetworkingResult()
}
