/*
 * Reports HTTP failures for downloads to the error reporter unless reporting is turned off in the
 * queue settings. The summary line uses a shortened URL to keep reports short, and the full URL
 * goes into the details map.
 */
package fi.selbenix.common.urldownload

import android.net.Uri

import fi.selbenix.common.utils.RichieErrorReporting

import java.net.URL

object DownloadErrorReporting {
    fun sendErrorReportIfNeeded(download: URLDownload) {
        // The check covers 404 and every higher status, including server errors.
        if (download.httpStatusCode >= 404 && !UrlDownloadQueueSettings.isErrorReportingDisabled) {
            download.url.let { url ->
                truncatedUrl(url)?.let { truncatedUrl ->
                    RichieErrorReporting.sendErrorReport(
                        "HTTP status code ${download.httpStatusCode} for URL: $truncatedUrl",
                        "Error details",
                        mutableMapOf<String, String>().apply {
                            this["URL"] = url.toString()
                        })
                }
            }
        }
    }

    /**
     * Only the scheme, authority and path go into the builder, so the query and fragment are
     * dropped. For example, segments a, b, c and d give the path "a/b/c".
     */
    private fun truncatedUrl(url: URL): String? {
        return try {
            val uri: Uri = Uri.parse(url.toString())
            val builder = Uri.Builder().scheme(url.protocol).authority(url.authority)
            var path = ""
            // Keep at most the first three path segments.
            for ((index, segment) in uri.pathSegments.withIndex()) {
                if (index == 0) {
                    path += segment
                } else {
                    path += "/$segment"
                }
                if (index >= 2) {
                    break
                }
            }
            builder.path(path)
            builder.build().toString()
        } catch (e: Exception) {
            // If parsing fails, that exception is reported and null means the HTTP report is
            // skipped.
            RichieErrorReporting.sendErrorReport(e)
            null
        }
    }
}
