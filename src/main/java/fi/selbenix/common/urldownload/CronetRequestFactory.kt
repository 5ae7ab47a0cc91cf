/*
 * Builds Cronet UrlRequests for URLDownloads, connecting each one to a CronetRequestCallback, a
 * retry handler and a fresh timeout handler. It copies the method, headers, resume range and
 * upload body from the download onto the request. request is the entry point: it wraps the built
 * UrlRequest in a Request together with its timeout handler, and the download also keeps a
 * cancelable handle to that request. When no retry handler is passed in, a new one is created with
 * this factory.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.utils.getCaseInsensitive
import java.util.concurrent.Executor
import org.chromium.net.CronetEngine
import org.chromium.net.UploadDataProvider
import org.chromium.net.UploadDataProviders
import org.chromium.net.UrlRequest

/**
 * The engine and the executor are shared by every request built here, and the executor also runs
 * upload reads.
 */
class CronetRequestFactory(
    private val engine: CronetEngine,
    private val requestExecutor: Executor,
    private val listener: CronetRequestCompletionListener
) {

    //region Requests
    private fun cronetRequest(
        download: URLDownload,
        retryHandler: CronetRetryHandler?,
        timeoutHandler: CronetRequestTimeoutHandler,
        rangeStartExclusive: Boolean,
        url: String?
    ): UrlRequest {
        // url overrides the download's own URL when given; a passed-in retry handler is reused,
        // otherwise each request gets a new one.
        val urlRequestBuilder = engine.newUrlRequestBuilder(
            url ?: download.url.toString(),
            CronetRequestCallback.callback(
                download,
                retryHandler = retryHandler ?: CronetRetryHandler(download, this),
                timeoutHandler,
                listener
            ),
            requestExecutor
        )
        urlRequestBuilder.setHttpMethod(download.requestMethodString())
        // Names and values pass through lossyConvertToAscii, and keys with a null value are
        // skipped.
        download.requestHeaders?.let { headers ->
            headers.keys.forEach { header ->
                headers[header]?.let { it ->
                    urlRequestBuilder.addHeader(
                        HeaderUtils.lossyConvertToAscii(header),
                        HeaderUtils.lossyConvertToAscii(it)
                    )
                }
            }
        }
        val destinationFile = download.destinationFile
        // A range is requested only for an existing, non-empty file of a resumable download;
        // rangeBeginValue records the starting offset.
        if (destinationFile != null && destinationFile.exists() && download.canTryResume()) {
            var fileSize = destinationFile.length()
            if (fileSize > 0) {
                // Byte range is inclusive, when in doubt, start a byte before
                if (rangeStartExclusive) {
                    // Example: a 1000-byte file asks for bytes=1000-, or bytes=999- when
                    // rangeStartExclusive is true.
                    fileSize--
                }
                download.rangeBeginValue = fileSize
                urlRequestBuilder.addHeader("Range", "bytes=$fileSize-")
            }
        }

        var dataProvider: UploadDataProvider? = null
        download.bytesToUpload?.let { buffer ->
            dataProvider = UploadDataProviders.create(buffer)
        }
        // A Content-Type is added only for uploads whose headers lack one, using
        // download.contentType and falling back to application/octet-stream.
        dataProvider?.let {
            val headers = download.requestHeaders

            if (headers?.getCaseInsensitive("content-type") == null) {
                if (download.contentType != null) {
                    urlRequestBuilder.addHeader("Content-Type", download.contentType)
                }
                else {
                    urlRequestBuilder.addHeader("Content-Type", "application/octet-stream")
                }
            }
            urlRequestBuilder.setUploadDataProvider(it, requestExecutor)
        }

        val request = urlRequestBuilder.build()
        // The download keeps a cancelable handle to this request.
        download.setNetworkRequest(CancelableCronetRequest(request))

        return request
    }

    @JvmOverloads
    internal fun request(
        download: URLDownload,
        retryHandler: CronetRetryHandler? = null,
        rangeStartExclusive: Boolean = false,
        url: String? = null
    ): Request {
        // Each request gets a fresh timeout handler, shared by its callback and the returned
        // Request.
        val timeoutHandler = CronetRequestTimeoutHandler(download)
        return cronetRequest(download, retryHandler, timeoutHandler, rangeStartExclusive, url)
            .let { Request(download, it, timeoutHandler) }
    }
    //endregion
}
