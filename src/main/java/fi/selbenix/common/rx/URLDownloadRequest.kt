package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * One HTTP request for [URLSingleFactory]: the body is sent with [contentType], [timeout] is the
 * call timeout in milliseconds, and a [prioritized] request goes to the head of the queue.
 */
class URLDownloadRequest(
    val url: URL,
    val method: URLDownload.RequestMethod = URLDownload.RequestMethod.GET,
    val headers: Map<String, String>? = null,
    val contentType: ContentType? = null,
    val body: ByteArray? = null,
    val timeout: Int? = null,
    val prioritized: Boolean = false
)
