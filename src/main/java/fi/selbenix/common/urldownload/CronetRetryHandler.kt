/*
 * Chooses what to do after a Cronet redirect or failure, returning a closure that starts a new
 * request, or null to give up. The same handler is passed to every request the factory builds, so
 * retryCount is shared across all attempts for one download. Range errors lead to a check for a
 * complete file, and some network errors are retried at once. Other errors are retried after a
 * growing sleep.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import fi.selbenix.common.tryCatch

import org.chromium.net.CronetException
import org.chromium.net.NetworkException
import org.chromium.net.UrlResponseInfo

private const val MAX_RETRY_COUNT = 3

internal class CronetRetryHandler(
    private val download: URLDownload,
    private val requestFactory: CronetRequestFactory
) {
    private var retryCount = 0
    /**
     * A negative maxRetryCount on the download selects the default of three.
     */
    private val maxRetryCount: Int =
        if (download.maxRetryCount >= 0) download.maxRetryCount else MAX_RETRY_COUNT

    fun cookieRedirectRequest(info: UrlResponseInfo?, redirectUrl: String?): (() -> Unit)? {
        if (redirectUrl == null) {
            return null
        }
        // With no Set-Cookie headers, or no info, the redirect gets no special handling. Several
        // cookies are joined with ";" into a single Cookie header.
        val cookies: String = info?.allHeaders?.get("Set-Cookie")?.joinToString(";") ?: return null
        download.setRequestHeader("Cookie", cookies)
        return { requestFactory.request(download, this, url = redirectUrl).start() }
    }

    /**
     * This is true only when the download asks for the full-file check and the code equals 1.
     */
    fun isFullFileOnDisk(responseCode: Long) =
        download.checkForFullFileInNextRetry() && responseCode == 1L

    fun retryRequest(e: CronetException?): (() -> Unit)? {
        if (retryCount >= maxRetryCount) {
            return null
        }
        retryCount++
        if (e is UnsatisfiableRangeException && download.checkForFullFileInNextRetry()) {
            Log.debug { "Checking if file already exists on disk in full" }
            return {
                // Starting the range one byte early gets a 1-byte answer when the file is whole.
                requestFactory.request(download, this, rangeStartExclusive = true).start()
            }
        }
        if (e is NetworkException) {
            Log.debug { "Retrying immediately" }
            if (e.immediatelyRetryable()) {
                return { requestFactory.request(download, this).start() }
            }
            // Resolution and disconnect errors give up at once, although retryCount has already
            // been increased.
            if (e.errorCode == NetworkException.ERROR_HOSTNAME_NOT_RESOLVED ||
                e.errorCode == NetworkException.ERROR_INTERNET_DISCONNECTED
            ) {
                return null
            }
        }
        // For the first retry, sleep for 1 seconds, the second time
        // 3 seconds, and the third time 5 seconds.
        return {
            // retryCount is read when the closure runs, so attempts one, two and three give 1, 3
            // and 5 seconds. The sleep blocks the thread that runs the closure.
            val seconds = retryCount * 2L - 1L
            Log.debug { "Retrying after $seconds seconds." }
            tryCatch {
                Thread.sleep(seconds * 1000)
            }
            requestFactory.request(download, this).start()
        }
    }
}
