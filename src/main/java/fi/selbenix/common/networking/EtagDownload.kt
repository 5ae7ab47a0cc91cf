/*
 * Sends a conditional request: the delegate's stored etag goes into If-None-Match, the download is
 * queued, and on completion the status code is mapped to SUCCESS, NOT_MODIFIED or FAILED. A new
 * etag is saved only on SUCCESS, before the delegate gets the result, and the isDownloading flag
 * makes repeat calls do nothing until the listener clears it.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

class EtagDownload(private val download: URLDownload,
                   private val downloadQueue: IUrlDownloadQueue) {
  private var isDownloading = false

  interface Delegate {
    fun onDownloadCompleted(download: URLDownload, result: Result)
    fun getEtag(): String?
    fun setEtag(etag: String?)
  }

  enum class Result {
    SUCCESS,
    NOT_MODIFIED,
    FAILED
  }

  /**
   * Returns early while an earlier call's download is still in flight, so that download's listener
   * and headers are not replaced.
   */
  fun download(delegate: Delegate) {
    if (isDownloading) {
      return
    }

    // Set the etag header
    val etag = delegate.getEtag()
    download.setRequestHeader("If-None-Match", etag)

    // Always download the whole document from the beginning instead of resuming a partial one.
    download.setCanTryResume(false)

    download.setListener(object : URLDownload.Listener() {
      override fun onCompletion(download: URLDownload, successful: Boolean, e: Exception?) {
        isDownloading = false
        val result = result(download, successful)
        if (result == Result.SUCCESS) {
          delegate.setEtag(download.etag)
        }
        if (result == Result.FAILED) {
          Log.error(e ?: Exception("Unknown error in download. HTTP status code: ${download.httpStatusCode}"))
        }
        delegate.onDownloadCompleted(download, result)
      }
    })

    isDownloading = true
    downloadQueue.queueDownload(download)
  }

  companion object {
    /**
     * Example: status 206 with success true gives SUCCESS, 304 gives NOT_MODIFIED even when
     * success is false, and 200 with success false gives FAILED.
     */
    fun result(download: URLDownload, success: Boolean): Result {
      var statusCode = download.httpStatusCode
      val successful = statusCode == 200
      val partiallySuccessful = statusCode == 206
      val notModified = statusCode == 304

      return if (success && (successful || partiallySuccessful)) {
        Result.SUCCESS
      } else if (notModified) {
        Result.NOT_MODIFIED
      } else {
        Result.FAILED
      }
    }
  }
}
