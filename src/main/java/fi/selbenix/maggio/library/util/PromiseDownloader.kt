/*
 * Wraps a download queue so that each queued URLDownload yields a Kovenant promise instead of a
 * listener callback. queue makes this object the download's listener, stores a deferred keyed by
 * that download, then hands the download to the queue. onCompletion later takes that deferred out
 * of the map and resolves it with the download or rejects it with an exception.
 */
package fi.selbenix.maggio.library.util

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownload
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class PromiseDownloader constructor(private val downloadQueue: IUrlDownloadQueue) : URLDownload.Listener() {

    val urlDownloadFactory: UrlDownloadFactory = downloadQueue.urlDownloadFactory

    private val downloads = HashMap<URLDownload, Deferred<URLDownload, Exception>>()

    /**
     * Removing the entry means each deferred settles at most once, and a later completion for the
     * same download finds null and is ignored.
     */
    private fun promiseForDownload(download: URLDownload): Deferred<URLDownload, Exception>? {
        return downloads[download]?.apply {
            downloads.remove(download)
        }
    }

    override fun onCompletion(download: URLDownload, wasDownloaded: Boolean, exception: Exception?) {
        promiseForDownload(download)?.apply {
            if (wasDownloaded) {
                resolve(download)
            } else {
                // A failure reported without an exception still rejects, using a generic message.
                reject(exception ?: Exception("Error downloading article"))
            }
        }
    }

    fun queue(download: URLDownload, addToFrontOfQueue: Boolean = false): Promise<URLDownload, Exception> {
        download.setListener(this)
        val deferred = deferred<URLDownload, Exception>()

        // The deferred is stored before queueing so that a completion fired right away can still
        // find it.
        downloads[download] = deferred

        downloadQueue.queueDownload(download, addToFrontOfQueue)

        return deferred.promise
    }
}
