/*
 * Opens a bookmarked issue at a given page once the app has synced, by chaining a sync broadcast,
 * a single-issue load and a download. openIssue stores the bookmark and, through AppStateExecutor,
 * registers a local receiver for sync-end broadcasts before asking AppConfigUpdater to sync. The
 * first issues sync then starts a SingleIssueLoader for the bookmark's UUID. onIssuesLoaded checks
 * access and starts the download, whose callbacks open the issue or handle failure. Every ending
 * path calls cleanAndClose, which detaches the loader listener and unregisters the receiver.
 */
package fi.selbenix.maggio.library.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.maggio.library.AppStateExecutor
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.NoDownloadEntitlementsProcessor
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.SingleIssueLoader
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.service.AppConfigUpdaterHolder
import java.util.UUID

class IssueBookmarkOpener(
        private val context: Context,
        private val openIssue: (issue: CatalogEntry, pageNumber: Int) -> Unit,
        private val displayIssue: (issue: CatalogEntry) -> Unit
) : IssueLoader.IssueLoaderListener, IssueDownloader.DownloadCallbacks {
    private val appConfigUpdater: AppConfigUpdater = AppConfigUpdaterHolder.appConfigUpdater()
    private var syncLocalBroadcastManager: LocalBroadcastManager? = null
    private var syncBroadcastReceiver: BroadcastReceiver? = null
    private val appStateExecutor: AppStateExecutor = AppStateExecutor()
    private val noDownloadEntitlementsProcessor: NoDownloadEntitlementsProcessor = NoDownloadEntitlementsProcessor()

    /**
     * Stays null when the load came back empty or access was denied.
     */
    private var issue: CatalogEntry? = null
    private var issueBookmark: IssueBookmark? = null

    /**
     * Stays non-null after closeIssueLoader, which is what lets the sync receiver ignore later
     * sync-end broadcasts.
     */
    private var issueLoader: SingleIssueLoader? = null

    fun openIssue(guid: String, pageNumber: Int) {
        // UUID.fromString throws IllegalArgumentException for a malformed guid, before any sync
        // starts.
        issueBookmark = IssueBookmark(UUID.fromString(guid), pageNumber)

        appStateExecutor.execute {
            startSync()
        }
    }

    override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
        if (issues.isEmpty()) {
            cleanAndClose()
            return
        }

        val issue = issues[0]

        // Runs before the access check, so the entry is shown even when the user may not open it.
        displayIssue(issue)

        if (MultiEntitlementsProviderHolder.getMultiEntitlementsProvider().accessToIssue(issue) != IssueAccess.HAS_ACCESS) {
            cleanAndClose()
            return
        }

        // Stored before starting the download; onIssueReady relies on it to know which entry to
        // open, and a downloaded issue calls it at once.
        this.issue = issue
        IssueDownloader.INSTANCE.download(issue.uuid, this)

        // The download now drives the flow; detaching the listener keeps any later results from
        // this loader out of onIssuesLoaded.
        closeIssueLoader()
    }

    override fun onDownloadProcessFinished(uuid: UUID, success: Boolean, error: Throwable?) {
        if (!success) {
            Log.error(error)
        }

        cleanAndClose()
    }

    override fun onIssueReady(issueId: UUID, intent: Intent?) {
        val issue = this.issue
        if (issue != null) {
            // Falls back to page 1 when no bookmark is stored.
            openIssue(issue, issueBookmark?.pageNumber ?: 1)
        }

        cleanAndClose()
    }

    override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
        issue?.let { noDownloadEntitlementsProcessor.processIssueWithNoAccessToDownload(it) }

        cleanAndClose()
    }

    private fun cleanAndClose() {
        closeIssueLoader()

        val syncBroadcastReceiver = this.syncBroadcastReceiver ?: return
        syncLocalBroadcastManager?.unregisterReceiver(syncBroadcastReceiver)
    }

    private fun closeIssueLoader() {
        issueLoader?.setListener(null)
    }

    private fun configureSyncListener() {
        val syncReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val syncType = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 0)

                // Only the first finished issues sync triggers loading the bookmarked issue: a
                // later one (the library's own issue sync) would ask again for the running download
                // and close this opener.
                if (syncType != SyncBroadcaster.SYNC_TYPE_ISSUES || issueLoader != null) {
                    return
                }

                val loader = SingleIssueLoader(issueBookmark?.guid.toString())
                loader.setListener(this@IssueBookmarkOpener)
                loader.refresh()

                issueLoader = loader
            }
        }

        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        localBroadcastManager.registerReceiver(syncReceiver, IntentFilter("fi.selbenix.maggio.library.intent.action.SYNC_END"))

        syncBroadcastReceiver = syncReceiver
        syncLocalBroadcastManager = localBroadcastManager
    }

    private fun startSync() {
        // The receiver is registered before the sync is requested, so a sync that ends quickly is
        // not missed.
        configureSyncListener()
        appConfigUpdater.syncAppConfig()
    }
}
