package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload

/**
 * The status code and body of a finished in-memory download.
 */
class URLDownloadMemoryResponse(val statusCode: Int, val bytes: ByteArray) {
    /**
     * Reads the status code and bytes the download holds at call time, so call it only once the
     * download has finished.
     */
    companion object {
        fun make(download: URLDownload) = URLDownloadMemoryResponse(download.httpStatusCode, download.downloadedBytes)
    }
}
