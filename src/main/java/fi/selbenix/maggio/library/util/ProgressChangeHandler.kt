/*
 * Receives download broadcasts and turns each into a state change on the matching issue view
 * holder. It then forwards start, progress and done events to an optional listener. Register it
 * with progressFilter, which lists the six actions handled by onReceive. A broadcast for an issue
 * with no view holder is ignored.
 */
package fi.selbenix.maggio.library.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider

import java.util.UUID

class ProgressChangeHandler(private val viewHolderProvider: IssueViewHolderProvider) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        // A missing or malformed UUID extra makes fromString throw, so every sender has to include
        // a valid one.
        val issueUUID = UUID.fromString(intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.UUID"))
        val viewHolder = viewHolderProvider.getIssueViewHolder(issueUUID) ?: return
        // DOWNLOAD_COMPLETED only moves the holder to waiting and does not notify the listener.
        // Open failure, pause and ready all end in done.
        when (action) {
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING" -> {
                viewHolder.start()
                simpleListener?.onDownloadStart(issueUUID)
            }
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE" -> {
                // Progress defaults to 0 when the extra is missing.
                viewHolder.updateDownloadingProgress(intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS", 0),
                        intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.DOWNLOAD_SPEED_STRING"))
                simpleListener?.onDownloadProgress(issueUUID)
            }
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED" -> viewHolder.waiting()
            "fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED",
            "fi.selbenix.maggio.library.intent.action.PAUSE",
            "fi.selbenix.maggio.library.intent.action.ISSUE_READY" -> {
                viewHolder.done()
                simpleListener?.onDownloadDone(issueUUID)
            }
        }
    }

    /**
     * A simple listener that we can use outside of the receiver.
     */
    interface SimpleListener {
        fun onDownloadStart(issueId: UUID)
        fun onDownloadDone(issueId: UUID)
        fun onDownloadProgress(issueId: UUID)
    }

    /**
     * Settable at any time; its callbacks run inside onReceive, right after the holder update.
     */
    var simpleListener: SimpleListener? = null

    companion object {
        /**
         * Builds a new filter on every access, covering the same actions that onReceive matches.
         */
        @JvmStatic
        val progressFilter: IntentFilter
            get() {
                val progressFilter = IntentFilter("fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE")
                progressFilter.addAction("fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED")
                progressFilter.addAction("fi.selbenix.maggio.library.intent.action.ISSUE_READY")
                progressFilter.addAction("fi.selbenix.maggio.library.intent.action.PAUSE")
                progressFilter.addAction("fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING")
                progressFilter.addAction("fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED")
                return progressFilter
            }
    }
}
