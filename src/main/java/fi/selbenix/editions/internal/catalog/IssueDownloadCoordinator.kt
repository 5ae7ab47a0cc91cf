/*
 * Runs issue downloads one at a time: at most one runs through IssueDownloader while later
 * requests wait in a FIFO queue. Each Download pairs a progress broadcast receiver with downloader
 * callbacks. cleanDownload is reached on success, failure, missing entitlements or cancel; it
 * unregisters the receiver, drops the Download and starts the next queued one. A repeated request
 * for an issue that is already active or queued returns the existing Download.
 */
package fi.selbenix.editions.internal.catalog

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.internal.service.IssueDownloader

import java.util.UUID

class IssueDownloadCoordinator internal constructor(context: Context) {

    private val issueDownloader: IssueDownloader = IssueDownloader.INSTANCE
    /**
     * Holds at most one entry, because downloads start only when this map is empty.
     */
    private val downloadingIssues = mutableMapOf<UUID, Download>()
    private val broadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(context)
    private val queue = mutableListOf<Download>()

    /**
     * For an unknown uuid, this only tries to start the next queued download.
     */
    internal fun cleanDownload(uuid: UUID) {
        downloadingIssues[uuid]?.let {
            broadcastManager.unregisterReceiver(it.progressChangeHandler)
            downloadingIssues.remove(uuid)
        }

        queue.firstOrNull { it.uuid == uuid }?.let {
            broadcastManager.unregisterReceiver(it.progressChangeHandler)
            queue.remove(it)
        }

        continueDownloads()
    }

    private fun continueDownloads() {
        if (downloadingIssues.isNotEmpty()) {
            return
        }
        val download = queue.firstOrNull { true } ?: return
        queue.remove(download)
        startDownload(download)
    }

    private fun startDownload(download: Download) {
        // The receiver is registered before the downloader starts, so progress broadcasts from the
        // beginning of the download reach the handler.
        broadcastManager.registerReceiver(download.progressChangeHandler, ProgressChangeHandler.progressFilter)
        downloadingIssues[download.uuid] = download
        issueDownloader.download(download.uuid, download.downloadCallbacks)
    }

    fun downloadIssue(issueID: UUID, listener: DownloadProgressListener): Cancelable {
        val existingDownload = downloadingIssues[issueID] ?: queue.firstOrNull { it.uuid == issueID }
        // A canceled Download is replaced by a new one rather than returned.
        if (existingDownload != null && !existingDownload.isCanceled()) {
            return existingDownload
        }

        val handler = ProgressChangeHandler(issueID, listener) {
            cleanDownload(issueID)
        }

        val downloadCallbacks = object : IssueDownloader.DownloadCallbacks {
            // Once this is set, onDownloadProcessFinished reports no failure and does not call
            // cleanDownload itself.
            var onIssueReadyReceived = false

            override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
                Log.debug { "uuid: $uuid" }

                listener.editionDidFailDownloadWithNoEntitlements(uuid)
                cleanDownload(uuid)
            }

            override fun onIssueReady(uuid: UUID, intent: Intent?) {
                Log.debug { "uuid: $uuid" }
                onIssueReadyReceived = true
            }

            override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, error: Throwable?) {
                Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $error" }
                // The failure is reported only once, guarded by the handler's notifiedError flag.
                // It is skipped for cancellations, because the cancel function already does the
                // cleanup.
                if (!onIssueReadyReceived && !cancelled) {
                    if (!handler.notifiedError) {
                        handler.notifiedError = true
                        listener.editionDidFailDownload(uuid, Exception(error ?: Exception("Download didn't finished")))
                    }
                    cleanDownload(uuid)
                }
            }
        }

        // Cancelling stops the downloader for this issue and removes the Download, whether it was
        // active or still queued.
        val download = Download(issueID, downloadCallbacks, handler) {
            issueDownloader.cancelDownload(issueID, false)
            cleanDownload(issueID)
        }

        if (downloadingIssues.isNotEmpty() || queue.isNotEmpty()) {
            queue.add(download)
        } else {
            startDownload(download)
        }

        // Covers a queue left waiting with nothing active; the head of the queue is started, and
        // it may be an earlier request.
        if (downloadingIssues.isEmpty()) {
            continueDownloads()
        }

        return download
    }

    class Download(
        val uuid: UUID,
        val downloadCallbacks: IssueDownloader.DownloadCallbacks,
        val progressChangeHandler: ProgressChangeHandler,
        private val cancelFunction: () -> Unit
    ) : Cancelable {
        /**
         * Set before cancelFunction runs, so downloadIssue treats this Download as replaceable.
         */
        private var isCanceled: Boolean = false
        override fun isCanceled(): Boolean = isCanceled

        override fun cancel() {
            this.isCanceled = true
            cancelFunction()
        }
    }

    interface DownloadProgressListener {
        fun editionWillStartDownload(issueID: UUID)

        fun editionDidDownload(issueID: UUID)

        fun editionDownloadProgress(
            issueID: UUID,
            progress: Float,
            progressSoFar: Long,
            totalToDownload: Long,
            indeterminate: Boolean
        )

        fun editionDidFailDownload(issueID: UUID, error: Exception?)

        fun editionDidFailDownloadWithNoEntitlements(issueID: UUID)
    }

}
