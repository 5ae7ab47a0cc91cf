package fi.selbenix.common.urldownload

import org.chromium.net.UrlRequest

/*
 * This is a simple wrapper for UrlRequest to ensure timeouts are started only after
 * UrlRequest.start has been called but not if the download is already canceled.
 */
internal class Request(
    private val download: URLDownload,
    private val request: UrlRequest,
    private val timeoutHandler: CronetRequestTimeoutHandler
) {
    fun start() {
        if (download.isCanceled) {
            return
        }
        request.start()
        // Timers start after start() so the connect timeout covers only the live request.
        timeoutHandler.enableTimeouts(request)
    }
}
