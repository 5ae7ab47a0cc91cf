/*
 * Keeps one process-wide LibrarySync, built by configure from the given dependencies plus the
 * DistributionServiceProvider object. configure must run before librarySync(), because reading the
 * lateinit field earlier throws UninitializedPropertyAccessException. Calling configure again
 * replaces the instance, and the earlier instance, along with the downloads it tracks, is no
 * longer reachable through this holder.
 */
package fi.selbenix.editions.internal.service

import android.annotation.SuppressLint
import android.content.Context
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import java.util.concurrent.Executor

/*
    LibrarySync requires a bunch of dependencies to be defined from the outside.
    This object hosts and configures it.
 */
@SuppressLint("StaticFieldLeak")
internal object LibrarySyncHolder {
    /**
     * Holds a Context through LibrarySync, which is why the object carries the StaticFieldLeak
     * suppression.
     */
    private lateinit var librarySync: LibrarySync

    fun configure(
        context: Context,
        issueCatalog: IssueCatalog,
        syncBroadcaster: SyncBroadcaster,
        isMaggioEnabledProvider: () -> Boolean,
        canSyncIssuesProvider: () -> Boolean,
        issuesEtagStore: IssuesEtagStore,
        storageLocationProvider: () -> StorageOption,
        errorReporter: ((String, Throwable?) -> Unit)?,
        onIssuesUpdatedCallback: ((String, Boolean) -> Unit)? = null,
        backgroundExecutor: Executor,
        editionsListProviderFactory: () -> EditionsListProvider?
    ) {
        librarySync = LibrarySync(
            context = context,
            distributionServiceProvider = DistributionServiceProvider,
            backgroundExecutor = backgroundExecutor,
            issueCatalog = issueCatalog,
            syncBroadcaster = syncBroadcaster,
            isMaggioEnabledProvider = isMaggioEnabledProvider,
            canSyncIssuesProvider = canSyncIssuesProvider,
            issuesEtagStore = issuesEtagStore,
            storageLocationProvider = storageLocationProvider,
            errorReporter = errorReporter,
            editionsListProviderFactory = editionsListProviderFactory,
            onIssuesUpdatedCallback = onIssuesUpdatedCallback
        )
    }

    /**
     * Returns whichever instance the latest configure call built.
     */
    fun librarySync(): LibrarySync {
        return librarySync
    }
}
