/*
 * Connects edition ids to background downloads and to intents that open a downloaded edition.
 * downloadEdition checks the catalog, hands the work to IssueDownloadCoordinator and keeps the
 * returned Cancelable in downloadOperations until a final callback removes it; on success it
 * refreshes the catalog before telling the caller. The opening methods check the downloaded set,
 * record their callbacks in issueDownloaderListeners as a per-edition guard, and then run
 * IssueDownloader.INSTANCE. When the issue is ready, the product tag and spreadSelectionFrameColor
 * are added to the intent as extras. The page-index overloads store the page first and then pass
 * the call on to the plain variants.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.Intent
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID

internal class EditionPresenterImpl(
    context: Context,
    private val issueCatalog: IssueCatalog,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    var spreadSelectionFrameColor: Int = 0x00_3B79BF
) : EditionPresenter {

    private val prefs = AndroidVersionUtils.legacyPreferences(context)
    private val editionDownloadCoordinator = IssueDownloadCoordinator(context)
    /**
     * Holds the callbacks of an open in progress, keyed by edition id; an entry here means the
     * edition is currently being opened.
     */
    private val issueDownloaderListeners = mutableMapOf<UUID, IssueDownloader.DownloadCallbacks>()
    /**
     * Maps edition ids to running downloads; entries are removed on success, on failure and on a
     * missing-entitlements result.
     */
    private val downloadOperations = mutableMapOf<UUID, Cancelable>()

    override fun downloadEdition(
        editionId: UUID,
        downloadProgressListener: DownloadProgressListener
    ): Cancelable? {
        // A running, uncanceled download is returned again instead of starting a second one. A
        // canceled entry falls through and is replaced at the store below.
        downloadOperations[editionId]?.let { if (!it.isCanceled) return it }

        val edition = issueCatalog.issue(editionId)
        if (edition == null) {
            downloadProgressListener.editionDidFailDownload(editionId, Exception("Edition id $editionId not found in the feed"))
            return null
        }

        // An edition that is already ready is reported through the failure callback, not the
        // success callback, and nothing is started.
        if (edition.isReadyToBePreparedForPresentation) {
            downloadProgressListener.editionDidFailDownload(editionId, Exception("Edition $editionId is already downloaded"))
            return null
        }

        // This adapter turns coordinator callbacks into calls on the caller's listener and clears
        // the downloadOperations entry on each final outcome.
        val cancelable = editionDownloadCoordinator.downloadIssue(editionId, object : IssueDownloadCoordinator.DownloadProgressListener {
            override fun editionDidDownload(editionId: UUID) {
                Log.debug { "edition id: $editionId" }
                // Removing the entry lets a later downloadEdition call for the same id start a new
                // download instead of returning this finished one.
                downloadOperations.remove(editionId)
                issueCatalog.updateIssues {
                    // The caller hears of success only when updateIssues runs this block, which
                    // happens after the catalog refresh has been requested.
                    downloadProgressListener.editionDidDownload(editionId)
                }
            }

            override fun editionDidFailDownload(editionId: UUID, exception: Exception?) {
                Log.debug { "edition id: $editionId, exception: $exception" }
                downloadOperations.remove(editionId)
                downloadProgressListener.editionDidFailDownload(editionId, exception)
            }

            override fun editionDidFailDownloadWithNoEntitlements(editionId: UUID) {
                Log.debug { "edition id: $editionId" }
                downloadOperations.remove(editionId)
                downloadProgressListener.editionDidFailWithNoEntitlements(editionId)
            }

            override fun editionDownloadProgress(
                editionId: UUID,
                progress: Float,
                downloadedBytes: Long,
                expectedTotalBytes: Long,
                isEditionBeingPreparedForPresentation: Boolean
            ) {
                Log.verbose {
                    "edition id: $editionId, progress: $progress, downloaded bytes: $downloadedBytes, expected total bytes: $expectedTotalBytes, is being prepared for presentation: $isEditionBeingPreparedForPresentation"
                }
                // Same values as received, but passed in the order the public listener expects:
                // the preparation flag comes before the byte counts.
                downloadProgressListener.editionDownloadProgress(
                    editionId,
                    progress,
                    isEditionBeingPreparedForPresentation,
                    downloadedBytes,
                    expectedTotalBytes
                )
            }

            override fun editionWillStartDownload(editionId: UUID) {
                Log.debug { "edition id: $editionId" }
                downloadProgressListener.editionWillStartDownload(editionId)
            }
        })

        // A null result means nothing was started, so nothing is stored and the caller gets a
        // failure instead of a Cancelable.
        if (cancelable == null) {
            downloadProgressListener.editionDidFailDownload(editionId, Exception("Unable to start $editionId download"))
            return null
        }

        downloadOperations[editionId] = cancelable

        return cancelable
    }

    /**
     * Every outcome goes through onIntentReady with either an intent or an OpenError, never both.
     */
    override fun getOpenEditionIntent(
        editionId: UUID,
        onIntentReady: (Intent?, OpenError?) -> Unit
    ) {
        // Membership is checked against downloadedEditionsProvider, not the catalog, so an edition
        // the catalog knows about can still be refused here.
        if (!downloadedEditionsProvider.downloadedEditions().contains(editionId)) {
            onIntentReady(null, OpenError.EDITION_NOT_DOWNLOADED)
            return
        }

        // Only one open per edition may be in progress; a second request is refused until a
        // callback removes the entry.
        if (issueDownloaderListeners[editionId] != null) {
            onIntentReady(null, OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        // Create and save download callbacks
        val downloadCallbacks = object : IssueDownloader.DownloadCallbacks {
            // Set once onIssueReady has run, so that onDownloadProcessFinished
            // reports no opening error afterwards
            var onIssueReadyReceived = false

            override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
                Log.debug { "uuid: $uuid" }
                onIntentReady(null, OpenError.EDITION_USER_NO_ACCESS)
                issueDownloaderListeners.remove(uuid)
            }

            override fun onIssueReady(uuid: UUID, intent: Intent?) {
                Log.debug { "uuid: $uuid" }
                onIssueReadyReceived = true
                val edition = issueCatalog.issue(uuid)
                if (edition == null) {
                    onIntentReady(null, OpenError.EDITION_NOT_FOUND)
                } else if (intent == null) {
                    // The catalog entry exists but no intent arrived, so this is reported as an
                    // opening error rather than as not found.
                    Log.error("Unable to open issue.")
                    onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                } else {
                    // The receiving activity gets the edition's product tag and the current frame
                    // color as extras.
                    intent.putExtra("ProductTag", edition.productTag)
                    intent.putExtra("MaggioSpreadSelectionColor", spreadSelectionFrameColor)
                    onIntentReady(intent, null)
                }

                // Clearing the guard here lets the same edition be opened again later.
                issueDownloaderListeners.remove(uuid)
            }

            override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, error: Throwable?) {
                Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $error" }
                // A cancelled process reports nothing, and one that already reached onIssueReady
                // has already reported its result.
                if (!onIssueReadyReceived && !cancelled) {
                    onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                    Log.error("Error opening edition: $error")
                }
                issueDownloaderListeners.remove(uuid)
            }
        }

        // The callbacks are registered before the download starts, so a callback fired during
        // download() can find and remove the entry.
        issueDownloaderListeners[editionId] = downloadCallbacks

        // Start opening edition
        IssueDownloader.INSTANCE.download(editionId, downloadCallbacks)
    }

    /**
     * Follows the same flow as getOpenEditionIntent, but starts the activity itself and reports
     * only an error or null.
     */
    override fun openEdition(
        editionId: UUID,
        context: Context,
        onFinishedOpening: (OpenError?) -> Unit
    ) {
        if (!downloadedEditionsProvider.downloadedEditions().contains(editionId)) {
            onFinishedOpening(OpenError.EDITION_NOT_DOWNLOADED)
            return
        }

        if (issueDownloaderListeners[editionId] != null) {
            onFinishedOpening(OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        // Create and save download callbacks
        val downloadCallbacks = object : IssueDownloader.DownloadCallbacks {
            // Set once onIssueReady has run, so that onDownloadProcessFinished
            // reports no opening error afterwards
            var onIssueReadyReceived = false

            override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
                Log.debug { "uuid: $uuid" }
                onFinishedOpening(OpenError.EDITION_USER_NO_ACCESS)
                issueDownloaderListeners.remove(uuid)
            }

            override fun onIssueReady(uuid: UUID, intent: Intent?) {
                Log.debug { "uuid: $uuid" }
                onIssueReadyReceived = true
                val edition = issueCatalog.issue(uuid)
                if (edition == null) {
                    onFinishedOpening(OpenError.EDITION_NOT_FOUND)
                } else if (intent == null) {
                    Log.error("Unable to open issue.")
                    onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                } else {
                    intent.putExtra("ProductTag", edition.productTag)
                    intent.putExtra("MaggioSpreadSelectionColor", spreadSelectionFrameColor)
                    // The given context launches the activity before the caller is told that
                    // opening finished without an error.
                    context.startActivity(intent)
                    onFinishedOpening(null)
                }

                issueDownloaderListeners.remove(uuid)
            }

            override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, error: Throwable?) {
                Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $error" }
                if (!onIssueReadyReceived && !cancelled) {
                    onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                    Log.error("Error opening edition: $error")
                }
                issueDownloaderListeners.remove(uuid)
            }
        }

        issueDownloaderListeners[editionId] = downloadCallbacks

        // Start opening edition
        IssueDownloader.INSTANCE.download(editionId, downloadCallbacks)
    }

    /**
     * Stores pageIndex - 1 under "lastPageIndex.<editionId>". For example, pageIndex 3 stores 2. A
     * value of 0 or less stores nothing and leaves any earlier value as it is.
     */
    private fun storeCurrentPage(editionId: UUID, pageIndex: Int) {
        if (pageIndex > 0) {
            val editor = prefs.edit()
            editor.putInt("lastPageIndex.$editionId", pageIndex - 1)
            editor.apply()
        }
    }

    override fun getOpenEditionIntent(
        editionId: UUID,
        pageIndex: Int,
        onIntentReady: (Intent?, OpenError?) -> Unit
    ) {
        // The page is saved before the open starts, even if the open is later refused or fails.
        storeCurrentPage(editionId, pageIndex)
        getOpenEditionIntent(editionId, onIntentReady)
    }

    override fun openEdition(
        editionId: UUID,
        context: Context,
        pageIndex: Int,
        onFinishedOpening: (OpenError?) -> Unit
    ) {
        // As in the intent variant, the page is stored even when the open is refused.
        storeCurrentPage(editionId, pageIndex)
        openEdition(editionId, context, onFinishedOpening)
    }
}
