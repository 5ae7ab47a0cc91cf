/*
 * Refreshes several edition feeds and merges them into one issues file. update runs one
 * SingleListProvider per URL and waits for all of them with Single.zip. It then reports false if
 * no feed returned true and the stored combined etag already matches; otherwise it runs
 * consolidateEditionsFeed on the background executor. The combined etag in issuesEtagStore links
 * runs: it is set after a successful merge and cleared after a failed one.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

/**
 * The order of urlList sets the order in which feeds are appended and the order of etags in the
 * combined etag.
 */
internal class MultiListProvider(
    private val urlList: List<String>,
    private val downloadQueue: IUrlDownloadQueue,
    private val issuesEtagStore: IssuesEtagStore,
    private val issuesHashStore: IssuesHashStore,
    private val backgroundExecutor: Executor,
    private val issuesJsonFileFactory: () -> File?,
    private val issuesOrgJsonFileFactory: (String) -> File?
) : EditionsProvider {

    private fun consolidateEditionsFeed(): Single<Unit> {
        val subject = SingleSubject.create<Unit>()
        backgroundExecutor.execute {
            try {
                val issuesJsonFile = issuesJsonFileFactory()
                if (issuesJsonFile == null) {
                    subject.onError(Exception("could not get issues.json file"))
                } else {
                    // The merge is written to a temp file in the target's directory, so the
                    // existing issues file stays in place until the rename succeeds.
                    val tempFile = File.createTempFile("temp-issues", null, issuesJsonFile.parentFile)
                    val feedConsolidator = FeedConsolidator(FileOutputStream(tempFile))
                    feedConsolidator.open()
                    val idList = urlList.map { urlToId(it) }
                    for (id in idList) {
                        val issuesOrgJsonFile = issuesOrgJsonFileFactory(id)
                        // A feed whose factory returns null is skipped, so the merge can hold
                        // fewer feeds than urlList.
                        if (issuesOrgJsonFile != null) {
                            feedConsolidator.append(issuesOrgJsonFile)
                        }
                    }
                    feedConsolidator.close()
                    // renameTo reports failure by returning false, not by throwing, so a false
                    // result is turned into an error here.
                    if (tempFile.renameTo(issuesJsonFile)) {
                        subject.onSuccess(Unit)
                    } else {
                        subject.onError(Exception("Unable to save merged issues to json file"))
                    }
                }
            } catch (exception: Exception) {
                subject.onError(exception)
            }
        }
        return subject
    }

    override fun update(): Single<Boolean> {
        val subject = SingleSubject.create<Boolean>()
        val singleProviderList = urlList.map { SingleListProvider(it, downloadQueue, issuesEtagStore, issuesHashStore, backgroundExecutor, issuesOrgJsonFileFactory) }
        // If any per-feed update fails, zip fails and its error reaches the handler at the end.
        Single.zip(singleProviderList.map(EditionsProvider::update)) { result ->
            val didNotLoadFromNetwork = result.none { it == true }
            val idList = urlList.map { urlToId(it) }
            // For ids a and b with stored etags x and y this gives x_y. An id with no stored etag
            // is left out of the join.
            val combinedETag = idList.mapNotNull { issuesEtagStore.etagForFeedId(it) }.joinToString("_")
            // Skip re-merging when no feed changed and the merged feed was already built for these etags
            val noIssuesAndAlreadyCalled = didNotLoadFromNetwork && issuesEtagStore.etag == combinedETag && !issuesEtagStore.etag.isNullOrEmpty()
            if (noIssuesAndAlreadyCalled) {
                subject.onSuccess(false)
            } else {
                consolidateEditionsFeed()
                    .success {
                        issuesEtagStore.etag = combinedETag
                        subject.onSuccess(true)
                    }
                    .error {
                        // Clearing the etag makes the next update merge again, even if no feed
                        // changed.
                        issuesEtagStore.etag = null
                        subject.onError(it)
                    }
            }
        }.error {
            subject.onError(it)
        }
        return subject
    }

}
