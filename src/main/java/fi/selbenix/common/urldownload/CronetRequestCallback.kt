/*
 * Receives the events of one Cronet request for a URLDownload and writes the response body either
 * to the download's destination file or to an in-memory buffer. The companion factory checks that
 * the file's parent directory exists before it hands out an instance. onResponseStarted records
 * the headers, status, ETag and length. It then either cancels with a recorded CancelReason or
 * opens the output and starts reading, and onReadCompleted writes each chunk and asks for the
 * next. Every terminal callback tells the timeout handler first and closes the output, and
 * onCanceled turns a self-requested cancel into a call to onSucceeded or onFailed, the two methods
 * that notify listeners.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import fi.selbenix.common.utils.getCaseInsensitive
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.MalformedURLException
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.WritableByteChannel
import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

/**
 * Cronet request callback.
 */
@Suppress("TooManyFunctions")
internal class CronetRequestCallback private constructor(
    private val download: URLDownload,
    private val retryHandler: CronetRetryHandler,
    private val timeoutHandler: CronetRequestTimeoutHandler,
    private var listener: CronetRequestCompletionListener,
) : UrlRequest.Callback() {

    companion object {
        /**
         * Can be used to get callback instance if the download's output is ok.
         * @return Request callback, or null if the parent directory of the output file cannot be created.
         */
        fun callback(
            download: URLDownload,
            retryHandler: CronetRetryHandler,
            timeoutHandler: CronetRequestTimeoutHandler,
            listener: CronetRequestCompletionListener
        ): CronetRequestCallback? {
            // Only file downloads need a directory; in-memory downloads with a null destination
            // always get a callback.
            val destinationFile = download.destinationFile
            if (destinationFile != null) {
                val parentDirectory = destinationFile.parentFile
                // A directory that already exists passes; mkdirs is only tried when it is missing,
                // and if it fails the whole download is refused.
                if (parentDirectory != null && !parentDirectory.exists() && !parentDirectory.mkdirs()) {
                    Log.error { "Could not create parent directory for file at: $parentDirectory" }

                    return null
                }
            }

            return CronetRequestCallback(download, retryHandler, timeoutHandler, listener)
        }
    }

    /**
     * Records why this callback cancelled its own request, so that onCanceled can decide the real
     * outcome.
     */
    private enum class CancelReason {
        UNSATISFIABLE_RANGE, FULL_FILE_ON_DISK, SKIP_BODY_DOWNLOAD
    }

    /**
     * Running total of body bytes written during this request only, reported as progress against
     * contentLength.
     */
    private var receivedBytes = 0L

    private var cancelReason: CancelReason? = null

    /**
     * Holds the Content-Length header value, or 0 when the header is missing.
     */
    private var contentLength = 0L
    /**
     * Opened only in prepareDownload, so it stays null when the body is skipped; closeOutputStream
     * accepts null.
     */
    private var outputStream: OutputStream? = null
    private var receiveChannel: WritableByteChannel? = null

    /**
     * Called from each terminal callback; a null stream or a stream of another type is left
     * untouched.
     */
    private fun closeOutputStream(stream: OutputStream?) {
        when (stream) {
            is ByteArrayOutputStream -> {
                // In-memory downloads hand their bytes over to the download before closing.
                download.downloadedBytes = stream.toByteArray()
                stream.close()
            }
            is FileOutputStream -> {
                stream.flush()
                stream.close()
            }
        }
    }

    @Throws(FileNotFoundException::class)
    private fun prepareDownload() {
        val destinationFile = download.destinationFile

        if (destinationFile != null) {
            // When resuming is possible, the file is opened in append mode so that new bytes
            // follow those already on disk; onResponseStarted truncates it again when the response
            // is not a resumed 206.
            outputStream = FileOutputStream(destinationFile, download.canTryResume())
        } else {
            outputStream = ByteArrayOutputStream()
        }

        // All body writes go through this channel, which wraps the stream chosen above.
        receiveChannel = Channels.newChannel(outputStream)
    }

    /**
     * The response interceptor decides from status, method and headers, which onResponseStarted
     * must already have stored.
     */
    private fun shouldDownloadBody(): Boolean {
        return download.responseInterceptor.shouldDownloadBody(
            download.httpStatusCode,
            download.requestMethod,
            download.responseHeaders
        )
    }

    //region Cronet callback

    override fun onCanceled(request: UrlRequest?, info: UrlResponseInfo?) {
        // Timeout tracking stops and the output is released before the early return, so even a
        // user cancel leaves the file closed or the buffered bytes handed over.
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)

        // A cancel requested through the download itself ends silently, without any completion
        // notification.
        if (download.isCanceled) {
            return
        }

        // Cancellations requested by this callback itself carry a reason.
        when (cancelReason) {
            CancelReason.UNSATISFIABLE_RANGE -> {
                Log.debug { "Failing request due to unsatisfiable range." }
                // A 416 answers a range that starts beyond the end of the resource, so the next
                // retry is told to check for a complete file.
                download.setCheckForFullFileInNextRetry(true)
                // Routing through onFailed gives the retry handler a chance to retry.
                onFailed(request, info, UnsatisfiableRangeException())
            }
            CancelReason.FULL_FILE_ON_DISK -> {
                // Reports full progress, for example (5000, 5000) for a 5000-byte body, because no
                // body bytes were read.
                download.onProgressUpdate(contentLength, contentLength)
                onSucceeded(request, info)
            }
            CancelReason.SKIP_BODY_DOWNLOAD -> {
                onSucceeded(request, info)
            }
            // Without a recorded reason, only a timeout is turned into a failure.
            null -> {
                if (download.didTimeout()) {
                    onFailed(request, info, TimeoutException())
                }
            }
        }
    }

    override fun onFailed(request: UrlRequest?, info: UrlResponseInfo?, e: CronetException?) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)

        if (download.isCanceled) {
            return
        }

        // A non-null result from the retry handler is a retry action; running it takes the place
        // of completion, so listeners hear nothing of this failure.
        retryHandler.retryRequest(e)?.let { invoke ->
            invoke.invoke()
            return
        }

        Log.debug { "Download failed for URL: ${download.url}" }
        // The download's own listeners are notified first, then the completion listener given to
        // this callback.
        download.notifyListenerOnDownloadComplete(false, e)
        listener.onDownloadCompleted(download)
    }

    @Throws(IOException::class)
    override fun onReadCompleted(request: UrlRequest?, info: UrlResponseInfo?, buffer: ByteBuffer?) {
        // Each chunk that arrives resets the read timeout.
        timeoutHandler.didRead()
        if (download.isCanceled) {
            // Cancelling leads to onCanceled, which returns early because the download is marked
            // canceled.
            request?.cancel()
            return
        }

        // Cronet leaves the buffer positioned after the data it filled; flip sets position to 0
        // and limit to the data length, so the channel writes exactly those bytes.
        buffer?.flip()
        try {
            receiveChannel?.write(buffer)
        } catch (e: IOException) {
            Log.error(e)
            // Thrown on, so the request fails through onFailed instead of reading on.
            throw e
        }

        // After the write, position holds the number of bytes consumed from the buffer.
        receivedBytes += buffer?.position()?.toLong() ?: 0L
        // Example: after chunks of 65536 and 1000 bytes, progress is reported as (66536,
        // contentLength).
        download.onProgressUpdate(receivedBytes, contentLength)
        // The same direct buffer is reused for each following read, until Cronet reports success
        // or failure.
        buffer?.clear()
        request?.read(buffer)
    }

    @Throws(IOException::class)
    override fun onRedirectReceived(
        request: UrlRequest?,
        info: UrlResponseInfo?,
        location: String?,
    ) {
        // Redirects count as a response for the timeout handler.
        timeoutHandler.didReceiveResponse()
        if (download.isCanceled) {
            request?.cancel()
            return
        }

        Log.verbose { "Redirect: ${download.url} -> $location" }

        // This is null when the current URL or the location is unknown, and in that case the
        // redirect is not blocked.
        val shouldAllow = info?.url?.let { currentRequestUrl ->
            if (location == null) null
            else shouldAllowRedirect(URL(currentRequestUrl), location)
        }
        // Throwing from a Cronet callback makes the request fail, so this ends in onFailed, where
        // a retry may follow.
        if (shouldAllow == false) {
            throw IOException("HTTP scheme changed, not allowing redirect")
        }

        // When the retry handler returns an action for this redirect, the current request is
        // dropped and the action runs instead of following the redirect.
        retryHandler.cookieRedirectRequest(info, location)?.let { invoke ->
            request?.cancel()
            invoke.invoke()
            return
        }

        request?.followRedirect()
    }

    @Throws(IOException::class)
    override fun onResponseStarted(request: UrlRequest?, info: UrlResponseInfo?) {
        timeoutHandler.didReceiveResponse()
        if (download.isCanceled) {
            request?.cancel()
            return
        }

        Log.verbose { "${download.url}: $info" }

        // Headers and status are stored before the listeners and the interceptor look at them.
        info?.allHeaders?.let { download.responseHeaders = HeaderUtils.getFlattenedHeaderFields(it) }
        if (info != null) {
            download.httpStatusCode = info.httpStatusCode
        }

        // Only the first value of a repeated header is kept.
        info?.allHeaders?.getCaseInsensitive("ETag")?.let { download.etag = it.firstOrNull() }

        info?.allHeaders?.getCaseInsensitive("Content-Length")?.let {
            contentLength = it.firstOrNull()?.toLong() ?: 0L
        }

        download.setExpectedContentLength(contentLength)

        // Listeners hear of the response before any of the cancel decisions below, so they see it
        // even when the body is skipped.
        download.notifyListenerOnReceivedResponse()

        // Each early exit records its reason before cancelling, because onCanceled reads the
        // reason to choose between success and failure.
        if (info?.httpStatusCode == 416) {
            cancelReason = CancelReason.UNSATISFIABLE_RANGE
            request?.cancel()
            return
        }

        if (retryHandler.isFullFileOnDisk(contentLength.toLong())) {
            cancelReason = CancelReason.FULL_FILE_ON_DISK
            request?.cancel()
            return
        }

        if (!shouldDownloadBody()) {
            cancelReason = CancelReason.SKIP_BODY_DOWNLOAD
            request?.cancel()
            return
        }

        prepareDownload()
        // Reads arrive in 64 KiB (65536-byte) chunks through one direct buffer.
        request?.read(ByteBuffer.allocateDirect(64 * 1024))

        val outputStream = outputStream
        // Example: a resumable download with 4000 bytes on disk that is answered with 200 is
        // truncated to 0 and receives the full body, while a 206 answer keeps the 4000 bytes.
        if (outputStream is FileOutputStream && (!download.canTryResume() || download.httpStatusCode != 206)) {
            // Server ignored the range header or file doesn't exist, replace the existing file
            outputStream.channel.truncate(0)
        }
        // Read timeouts apply only from this point on.
        timeoutHandler.didStartReading()
    }

    override fun onSucceeded(request: UrlRequest?, info: UrlResponseInfo?) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)

        if (download.isCanceled) {
            return
        }

        Log.debug { "Download completed successfully, URL: ${download.url}, status: ${download.httpStatusCode}" }

        download.notifyListenerOnDownloadComplete(true, null)
        DownloadErrorReporting.sendErrorReportIfNeeded(download)
        listener.onDownloadCompleted(download)
    }

    /**
     * @return true if the redirect keeps the protocol of [previousUrl] or upgrades it from http to https.
     */
    @Throws(MalformedURLException::class)
    fun shouldAllowRedirect(previousUrl: URL, location: String?): Boolean {
        // location is resolved against previousUrl, so a relative redirect such as "/next" keeps
        // the current protocol; http to https is allowed, https to http is not.
        val otherUrl = URL(previousUrl, location)
        val isSameProtocol = previousUrl.protocol == otherUrl.protocol
        val isUpgradingToHttps = previousUrl.protocol == "http" && otherUrl.protocol == "https"
        return isSameProtocol || isUpgradingToHttps
    }
    //endregion
}
