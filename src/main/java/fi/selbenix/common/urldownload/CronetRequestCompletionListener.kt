package fi.selbenix.common.urldownload

/**
 * Told when a request has finished for good (success or failure after the retries), so the queue
 * can start the next one.
 */
interface CronetRequestCompletionListener {
    /**
     * Called once per request, after its last retry, whatever the outcome.
     */
    fun onDownloadCompleted(download: URLDownload)
}
