/*
 * Receives download broadcasts, drops those whose UUID extra differs from issueId, and turns each
 * recognised action into DownloadProgressListener calls. expectedTotalBytes is carried across
 * broadcasts: it is captured from the first progress broadcast with a positive expected size, sent
 * with each later progress report, and reset on start, completion, ready, pause and open failure.
 * Ready, pause and open failure also run the downloadEnded callback. progressFilter lists exactly
 * the six actions onReceive handles, so it is the filter to register this receiver with.
 */
package fi.selbenix.editions.internal.catalog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import fi.selbenix.common.Log
import java.util.UUID

class ProgressChangeHandler(
    private val issueId: UUID,
    private val listener: IssueDownloadCoordinator.DownloadProgressListener,
    private val downloadEnded: () -> Unit
) : BroadcastReceiver() {

    /**
     * Zero means no expected size is known yet. Once set, it stays fixed until one of the resets.
     */
    private var expectedTotalBytes = 0L

    /**
     * Once true, later ISSUE_OPEN_FAILED broadcasts still end the download but no longer reach the
     * listener. It is public and never cleared in this class.
     */
    var notifiedError = false

    private fun onDownloadEnded() {
        // The caller's callback runs before the byte count is cleared.
        this.downloadEnded()
        expectedTotalBytes = 0L
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // A missing or malformed UUID extra makes UUID.fromString throw, so every broadcast must
        // carry it.
        val intentIssueUuid = UUID.fromString(intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.UUID"))

        if (this.issueId != intentIssueUuid) return

        Log.verbose { "issue id: $intentIssueUuid, action: $action" }

        when(action) {
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE" -> {
                // Treated as a percentage and scaled to a fraction below, e.g. 45 becomes 0.45.
                val progress = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS", 0)
                val progressDownloadedBytes = intent.getFloatExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS_DOWNLOADED_BYTES", 0.0f)
                val progressExpectedBytes = intent.getFloatExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS_EXPECTED_BYTES", 0.0f)

                // For example, a first broadcast with 0.0 leaves the value unknown. A later one
                // with 2048000.0 stores 2048000, and any different expected sizes after that are
                // ignored.
                if (expectedTotalBytes == 0L && progressExpectedBytes > 0) {
                    expectedTotalBytes = progressExpectedBytes.toLong()
                }

                listener.editionDownloadProgress(
                    intentIssueUuid,
                    progress / 100.0f,
                    progressDownloadedBytes.toLong(),
                    expectedTotalBytes,
                    false
                )
            }

            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING" -> {
                // Cleared so that a new download does not report the previous download's size.
                expectedTotalBytes = 0L

                listener.editionWillStartDownload(intentIssueUuid)
            }

            "fi.selbenix.maggio.library.intent.action.ISSUE_READY" -> {
                onDownloadEnded()
                listener.editionDidDownload(intentIssueUuid)
            }

            "fi.selbenix.maggio.library.intent.action.PAUSE" -> onDownloadEnded()

            "fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED" -> {
                onDownloadEnded()

                var theError: Exception? = null
                val message = intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.MESSAGE")

                // A null or empty message leaves theError null, so the listener is told of the
                // failure without an exception.
                if (!message.isNullOrEmpty()) {
                    theError = Exception(message)
                }

                if (!notifiedError) {
                    listener.editionDidFailDownload(intentIssueUuid, theError)
                    notifiedError = true
                }
            }

            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED" -> {
                // Reports the download as complete with true, whereas progress reports pass false.
                // The stored size is used as both the downloaded and the expected bytes, so if no
                // positive size was ever seen, both are 0.
                listener.editionDownloadProgress(
                    intentIssueUuid,
                    1.0f,
                    expectedTotalBytes,
                    expectedTotalBytes,
                    true
                )
                expectedTotalBytes = 0L
            }
        }
    }

    companion object {
        /**
         * Lets Java read it as a static member. Each read builds a new IntentFilter.
         */
        @JvmStatic
        val progressFilter: IntentFilter
            get() {
                return IntentFilter("fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE").apply {
                    addAction("fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED")
                    addAction("fi.selbenix.maggio.library.intent.action.ISSUE_READY")
                    addAction("fi.selbenix.maggio.library.intent.action.PAUSE")
                    addAction("fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING")
                    addAction("fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED")
                }
            }
    }
}
