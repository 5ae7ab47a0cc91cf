/*
 * Wraps a URL download into a Single that delivers the downloaded content in memory. The factory
 * holds a function from request to Single, and make builds that function over a download queue,
 * applying the request's method and its optional headers, content type, body and timeout before
 * queueing the download. The completion listener emits either a memory response or a
 * DownloadError, and emits nothing once the subscriber has disposed. Disposing the Single cancels
 * a download that is still in flight.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import fi.selbenix.rxjava.Single

class URLSingleFactory(private val makeMemory: (URLDownloadRequest) -> Single<URLDownloadMemoryResponse>)
{
    companion object
    {
        fun make(queue: IUrlDownloadQueue) = URLSingleFactory { urlDownloadRequest ->
            var cancelable : Cancelable? = null
            Single.create<URLDownloadMemoryResponse> { emitter ->
                val download = queue.urlDownloadFactory.downloadToMemory(urlDownloadRequest.url)

                download.setRequestMethod(urlDownloadRequest.method)

                urlDownloadRequest.headers?.forEach {
                    download.setRequestHeader(it.key, it.value)
                }

                urlDownloadRequest.contentType?.let {
                    download.setContentType(it)
                }

                urlDownloadRequest.body?.let {
                    download.setBytesToUpload(it)
                }

                urlDownloadRequest.timeout?.let {
                    download.setCallTimeout(it)
                }

                download.setListener(object : URLDownload.Listener() {
                    override fun onCompletion(
                        completedDownload: URLDownload,
                        success: Boolean,
                        exception: java.lang.Exception?
                    )
                    {
                        cancelable = null
                        if (!emitter.isDisposed) {
                            if (success) {
                                emitter.onSuccess(URLDownloadMemoryResponse.make(completedDownload))
                            } else {
                                // When the listener reports failure without an exception, a
                                // generic exception naming the URL is wrapped instead, so onError
                                // always receives a DownloadError.
                                emitter.onError(DownloadError(urlDownloadRequest.url, exception ?: Exception("Download failed: ${urlDownloadRequest.url}")))
                            }
                        }
                    }
                })
                queue.queueDownload(download, urlDownloadRequest.prioritized)
                cancelable = download
            }
             .doOnDispose { cancelable?.cancel() }
        }
    }

    fun makeMemorySingle(request: URLDownloadRequest): Single<URLDownloadMemoryResponse> {
        return makeMemory(request)
    }
}
