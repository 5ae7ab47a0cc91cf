/*
 * Downloads a newly announced issue in the background when a push carries its guid.
 * handleNotification stores the guid and waits until the app state is OK, either right away or
 * through the app state listener. It then registers a local receiver for sync-end broadcasts and
 * starts an app config sync. When an issue sync ends, a SingleIssueLoader looks up the guid, and
 * onIssuesLoaded checks entitlement and hands the issue to IssueDownloader. No match, no access, a
 * finished download, missing entitlement and a ready issue each end in cleanAndClose, which
 * detaches the loader and unregisters the receiver.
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
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.AppState
import fi.selbenix.maggio.library.MaggioStandalone
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.NoDownloadEntitlementsProcessor
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.SingleIssueLoader
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.service.AppConfigUpdaterHolder
import java.util.UUID

private const val NEW_ISSUE_GUID_KEY = "issue_guid"

class NotificationIssueDownloader(val context: Context) :
    PushNotificationDataHandler,
    IssueLoader.IssueLoaderListener,
    IssueDownloader.DownloadCallbacks,
    MaggioStandalone.AppStateListener {

    /**
     * Kept so onIssueDownloadFailedWithNoEntitlements can pass the entry to the no-download
     * processor.
     */
    private var issue: CatalogEntry? = null
    /**
     * Set by handleNotification before startSync, so it is initialised by the time the sync
     * receiver reads it; reading it earlier would throw.
     */
    private lateinit var issueGuid: String
    private var issueLoader: SingleIssueLoader? = null
    private var syncBroadcastReceiver: BroadcastReceiver? = null
    private var syncLocalBroadcastManager: LocalBroadcastManager? = null

    private val appConfigUpdater: AppConfigUpdater = AppConfigUpdaterHolder.appConfigUpdater()
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val userProfile: UserProfile? = UserProfile.newInstance(context)
    private val maggioStandalone: MaggioStandalone = MaggioStandalone
    private val noDownloadEntitlementsProcessor: NoDownloadEntitlementsProcessor = NoDownloadEntitlementsProcessor()

    private fun cleanAndClose() {
        closeIssueLoader()
        // The elvis return skips unregistering when no receiver has been created.
        syncLocalBroadcastManager?.unregisterReceiver(syncBroadcastReceiver ?: return)
    }

    private fun closeIssueLoader() {
        val issueLoader = this.issueLoader ?: return
        // The listener is cleared before pausing so a late result from this loader no longer
        // reaches onIssuesLoaded.
        issueLoader.setListener(null)
        issueLoader.pause()
    }

    private fun configureSyncListener() {
        syncBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Other sync-end broadcasts are ignored and the receiver stays registered.
                val syncType = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 0)
                if (syncType == SyncBroadcaster.SYNC_TYPE_ISSUES) {
                    val issueLoader = SingleIssueLoader(issueGuid)
                    issueLoader.setListener(this@NotificationIssueDownloader)
                    issueLoader.refresh()
                    this@NotificationIssueDownloader.issueLoader = issueLoader
                }
            }
        }

        syncLocalBroadcastManager = LocalBroadcastManager.getInstance(context).also {
            it.registerReceiver(syncBroadcastReceiver!!, IntentFilter("fi.selbenix.maggio.library.intent.action.SYNC_END"))
        }
    }

    private fun startSync() {
        // Registering first means the receiver already listens when the sync runs, so a SYNC_END
        // that follows it cannot arrive before the receiver exists.
        configureSyncListener()
        appConfigUpdater.syncAppConfig()
    }

    override fun handleNotification(data: Map<String, String>) {
        val bookGuid = data[NEW_ISSUE_GUID_KEY] ?: return
        // A missing profile counts as disabled, so nothing is downloaded unless user-visible push
        // notifications are switched on.
        val profilePushNotificationsEnabled = userProfile?.areUserVisiblePushNotificationsEnabled() ?: false
        if (!profilePushNotificationsEnabled) {
            return
        }

        issueGuid = bookGuid
        // When the app is not yet OK nothing starts now; the work resumes in onAppStateChanged.
        if (maggioStandalone.state == AppState.OK) {
            startSync()
        } else {
            maggioStandalone.addAppStateListener(this)
        }
    }

    override fun onAppStateChanged(appState: AppState, message: String?) {
        if (appState == AppState.OK) {
            // The listener removes itself first so a later OK state does not start a second sync.
            maggioStandalone.removeAppStateListener(this)
            startSync()
        }
    }

    override fun onDownloadProcessFinished(uuid: UUID, succeeded: Boolean, error: Throwable?) {
        if (!succeeded) {
            // Failures are only logged; cleanup happens either way.
            Log.error(error)
        }
        cleanAndClose()
    }

    override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
        issue?.let { noDownloadEntitlementsProcessor.processIssueWithNoAccessToDownload(it) }
        cleanAndClose()
    }

    override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
        if (issues.isEmpty()) {
            cleanAndClose()
            return
        }

        // Only the first entry is used, since the loader was built for a single guid.
        val issue: CatalogEntry = issues[0]
        // Any access value other than HAS_ACCESS ends the flow without downloading.
        if (MultiEntitlementsProviderHolder.multiEntitlementsProvider.accessToIssue(issue) !== IssueAccess.HAS_ACCESS) {
            cleanAndClose()
            return
        }

        IssueDownloader.INSTANCE.download(issue.uuid, this)
        this.issue = issue
        // Only the loader is closed here; the receiver stays registered until a download callback
        // runs cleanAndClose.
        closeIssueLoader()
    }

    override fun onIssueReady(issueId: UUID, targetIntent: Intent?) {
        cleanAndClose()
    }

    companion object : PushNotificationDataHandlerDataKeyProvider {
        override fun getDataKeys(): Array<String> = arrayOf(NEW_ISSUE_GUID_KEY)
    }
}
