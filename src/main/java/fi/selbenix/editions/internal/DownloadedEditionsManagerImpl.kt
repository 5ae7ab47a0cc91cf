/*
 * Deletes downloaded editions through the shared IssueDownloader, then refreshes the IssueCatalog
 * so that catalog state matches the files. Bulk deletion runs on the caller's thread. Single
 * deletion moves to the background executor and returns to the main executor for the catalog
 * refresh and the completion call.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID
import java.util.concurrent.Executor

class DownloadedEditionsManagerImpl(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val issueCatalog: IssueCatalog,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor,
) : DownloadedEditionsManager {
    override fun deleteAllDownloadedEditions(onDeletedEdition: (UUID) -> Unit, completion: () -> Unit) {
        IssueDownloader.INSTANCE.deleteAllIssues()
        // The ids come from downloadedEditionsProvider after deleteAllIssues has run. Each
        // directory is cleaned with a null callback, so onDeletedEdition fires as soon as the
        // cleanup call returns.
        for (editionId in downloadedEditionsProvider.downloadedEditions()) {
            IssueDownloader.INSTANCE.cleanIssueDownloadDir(
                context, editionId.toString(),
                AdManagerHolder.adManager(), null
            )
            onDeletedEdition(editionId)
        }
        // completion runs inside the updateIssues callback, on whatever thread that callback uses,
        // with no hop to the main executor.
        issueCatalog.updateIssues { completion() }
    }

    override fun deleteEdition(editionId: UUID, completion: () -> Unit) {
        backgroundExecutor.execute {
            IssueDownloader.INSTANCE.deleteIssue(editionId)
            IssueDownloader.INSTANCE.cleanIssueDownloadDir(
                context, editionId.toString(), AdManagerHolder.adManager()
            ) {
                // Refresh the catalog on the main thread once the files are gone, then report completion there
                mainThreadExecutor.execute {
                    issueCatalog.updateIssues {
                        mainThreadExecutor.execute { completion() }
                    }
                }
            }
        }
    }
}
