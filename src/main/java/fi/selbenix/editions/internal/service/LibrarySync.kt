/*
 * Refreshes the locally stored issue list and announces the start and end of each sync through
 * SyncBroadcaster on the UI thread. syncIssues first checks the two enable predicates. It then
 * either asks a lazily created EditionsListProvider to update, or sends an anonymous get-issues
 * request through the distribution service. That request's callback hands the response to the
 * background executor, where onSyncIssuesRequestCompleted writes a 200 body to the issues JSON
 * file, has IssueCatalog reload on the UI thread and keeps or clears the stored etag by the
 * outcome. Downloads in flight are tracked in currentRequests so cancelUpdates can stop them.
 */
package fi.selbenix.editions.internal.service

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.util.Date
import java.util.concurrent.Executor

internal class LibrarySync(
    private val context: Context,
    private val distributionServiceProvider: DistributionServiceProvider,
    private val backgroundExecutor: Executor,
    private val issueCatalog: IssueCatalog,
    private val syncBroadcaster: SyncBroadcaster,
    private val isMaggioEnabledProvider: () -> Boolean,
    private val canSyncIssuesProvider: () -> Boolean,
    private val issuesEtagStore: IssuesEtagStore,
    private val storageLocationProvider: () -> StorageOption,
    private val errorReporter: ((String, Throwable?) -> Unit)?,
    private val editionsListProviderFactory: () -> EditionsListProvider?,
    private val onIssuesUpdatedCallback: ((String, Boolean) -> Unit)? = null
) {
    companion object {
        /**
         * Preference key for the time, in epoch milliseconds, of the last sync answered with
         * status 200 or 304.
         */
        private const val KEY_LAST_SYNC_TIMESTAMP = "LibrarySync.lastSyncTimestamp"
    }

    private val mainExecutor = UiThreadExecutor
    /**
     * Downloads started on the distribution-service path; each is added when issued and removed in
     * its own callback.
     */
    private val currentRequests = HashSet<Cancelable>()

    /**
     * Created from the factory on the first sync and reused afterwards; if the factory returns
     * null, it is asked again on the next sync.
     */
    private var editionsListProvider: EditionsListProvider? = null

    /**
     * Both checks come before the start broadcast, so an early return sends neither a start nor an
     * end broadcast.
     */
    fun syncIssues() {
        if (!canSyncIssuesProvider()) {
            Log.warn("no appconfig present, not synchronizing issues")
            return
        }

        if (!isMaggioEnabledProvider()) {
            return
        }

        run {
            var provider = editionsListProvider
            if (provider == null) {
                provider = editionsListProviderFactory()
                editionsListProvider = provider
            }
        }

        mainExecutor.execute { syncBroadcaster.broadcastStartSync(SyncBroadcaster.SYNC_TYPE_ISSUES) }

        val editionsListProvider = editionsListProvider
        // Falls back to the distribution service when there is no editions list provider
        editionsListProvider?.update()
            ?.success { updated ->
                mainExecutor.execute {
                    // The updated flag is not read: the catalog reloads after every successful
                    // update, and the reload's result decides the end broadcast.
                    issueCatalog.updateIssues { success ->
                        broadcastOnSyncFinished(success)
                    }
                }
            }
            ?.error { error ->
                Log.error("Error getting issues $error")
                broadcastOnSyncFinished(false)
            }
            ?: run {
                val callback = object : DistributionServiceHelper.DistributionServiceCallback {
                    override fun onRequestFinished(download: URLDownload, success: Boolean, e: Exception?) {
                        currentRequests.remove(download)

                        // A cancelled download ends the sync as failed without its response being
                        // read.
                        if (download.isCanceled) {
                            mainExecutor.execute { syncBroadcaster.broadcastEndSync(SyncBroadcaster.SYNC_TYPE_ISSUES, false) }
                            return
                        }

                        // Saving and handling the response happen off the UI thread.
                        backgroundExecutor.execute {
                            onSyncIssuesRequestCompleted(download, success, e)
                        }
                    }
                }

                val cancelable = distributionServiceProvider.newContentService().performGetIssuesAnonymousRequest(callback)
                currentRequests.add(cancelable)
            }
    }

    /**
     * Only downloads from the distribution-service path are tracked, so an update running through
     * the editions list provider is not stopped here.
     */
    fun cancelUpdates() {
        currentRequests.forEach { it.cancel() }
        currentRequests.clear()
    }

    private fun broadcastOnSyncFinished(success: Boolean) {
        mainExecutor.execute { syncBroadcaster.broadcastEndSync(SyncBroadcaster.SYNC_TYPE_ISSUES, success) }
    }

    /**
     * Synchronized so that completions of overlapping syncs run one at a time on this instance.
     */
    @Synchronized
    private fun onSyncIssuesRequestCompleted(download: URLDownload, success: Boolean, e: Exception?) {
        if (!success) {
            Log.warn("sync issues finished with error", e)
            broadcastOnSyncFinished(false)
            return
        }

        val statusCode = download.httpStatusCode
        val data = download.downloadedBytes

        // An empty body counts only as a 304; any other empty response clears the stored etag and
        // ends the sync as failed.
        if (data.isEmpty()) {
            if (statusCode != 304) {
                errorReporter?.invoke(
                    "sync issues request finished with no data, but status was not 304 - status: $statusCode, we'll clear the etag",
                    null
                )
                issuesEtagStore.etag = null
                broadcastOnSyncFinished(false)
                return
            }
        }

        try {
            val etag = issuesEtagStore.etag
            val sharedPref = AndroidVersionUtils.legacyPreferences(context)

            Log.debug("status is: $statusCode")
            when (statusCode) {
                200 -> {
                    // issuesJsonFile can return null for the chosen storage location; that case is
                    // reported and the sync ends as failed.
                    val issuesFile = DataStorage.issuesJsonFile(context, storageLocationProvider())
                    if (issuesFile != null) {
                        if (!Helpers.saveBytesToDisk(issuesFile, data)) {
                            broadcastOnSyncFinished(false)
                        } else {
                            mainExecutor.execute {
                                try {
                                    // The response's etag is stored only after the catalog loads
                                    // the new file successfully; a failure or an exception clears
                                    // it instead. onIssuesUpdatedCallback gets the etag and the
                                    // outcome whenever updateIssues reports one.
                                    issueCatalog.updateIssues { success ->
                                        onIssuesUpdatedCallback?.invoke(download.etag, success)

                                        if (success) {
                                            issuesEtagStore.etag = download.etag
                                        } else {
                                            errorReporter?.invoke("updating issues failed, we'll clear the etag", null)
                                            issuesEtagStore.etag = null
                                        }

                                        broadcastOnSyncFinished(success)
                                    }
                                } catch (ex: Exception) {
                                    errorReporter?.invoke("unexpected error while parsing issues", ex)
                                    issuesEtagStore.etag = null
                                    broadcastOnSyncFinished(false)
                                }
                            }
                        }
                    } else {
                        errorReporter?.invoke("unexpected error saving issues metadata file", null)
                        broadcastOnSyncFinished(false)
                    }
                }

                // The previously saved file is still current, so the sync counts as successful.
                304 -> {
                    Log.debug("not modified, etag: $etag")
                    broadcastOnSyncFinished(true)
                }

                else -> {
                    errorReporter?.invoke("unexpected code from issues: $statusCode", null)
                    broadcastOnSyncFinished(false)
                }
            }

            // The timestamp is recorded as soon as the server answers 200 or 304, before the
            // asynchronous catalog update on the UI thread has finished.
            if (statusCode == 200 || statusCode == 304) {
                val date = Date()
                sharedPref.edit().putLong(KEY_LAST_SYNC_TIMESTAMP, date.time).apply()
            }
        } catch (e: Exception) {
            errorReporter?.invoke(
                "unexpected error while loading issues, http status: " +
                        "${download.httpStatusCode}, expected content length: " +
                        "${download.expectedTotalContentLength}, downloaded content length: " +
                        "${download.receivedResponseLength}",
                e
            )
            broadcastOnSyncFinished(false)
        }
    }
}
