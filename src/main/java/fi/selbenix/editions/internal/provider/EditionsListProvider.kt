/*
 * Builds one issue-list URL per organisation by replacing {{org}} in the template and hands them
 * to MultiListProvider, which does the downloading and storage. The storage locators are lambdas,
 * so the current storage option is read each time a file is needed. update shares one in-flight
 * Single between overlapping callers and drops it once it finishes.
 */
package fi.selbenix.editions.internal.provider

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.always
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.rxjava.Single
import java.util.concurrent.Executor

class EditionsListProvider(
    val context: Context,
    private val editionsIssueListUrlTemplate: String,
    private val editionOrgs: List<String>,
    private val downloadQueue: IUrlDownloadQueue,
    private val issuesEtagStore: IssuesEtagStore,
    private val issuesHashStore: IssuesHashStore,
    private val backgroundExecutor: Executor,
    private val storageLocationProvider: () -> StorageOption,
) : EditionsProvider {

    init {
        // An empty list is only logged; construction goes on and the URL list is empty.
        if (editionOrgs.isEmpty()) {
            Log.error("'editions_orgs' can't be empty")
        }
    }

    /**
     * For example, the template "base/{{org}}/list" with orgs a and b gives "base/a/list" and
     * "base/b/list". The first lambda locates the combined issues file; the second locates the
     * file for one id.
     */
    private val provider: EditionsProvider = MultiListProvider(
        editionOrgs.map { editionsIssueListUrlTemplate.replace("{{org}}", it) },
        downloadQueue,
        issuesEtagStore,
        issuesHashStore,
        backgroundExecutor,
        { DataStorage.issuesJsonFile(context, storageLocationProvider()) },
        { id ->
            DataStorage.issuesJsonFile(context, id, storageLocationProvider())
        }
    )

    /**
     * Set while an update is running, and null otherwise.
     */
    private var single: Single<Boolean>? = null

    override fun update(): Single<Boolean> {
        // A second call made during a running update gets the same Single, so no second download
        // starts.
        return single ?: run {
            provider.update().also { newSingle ->
                newSingle.always { _, _ -> single = null }
                single = newSingle
            }
        }
    }
}
