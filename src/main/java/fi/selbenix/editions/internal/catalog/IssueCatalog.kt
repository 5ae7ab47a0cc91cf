/*
 * Holds the issue list last fetched by AllIssuesLoader and derives from it a lookup by UUID and a
 * per-product index of UUIDs, rebuilding all three together on each successful load. updateIssues
 * must run on the main thread, and until a load succeeds, queries return empty results or null.
 * Download-state changes patch single issues in place, and listeners hear about whole-catalog
 * reloads and per-issue changes through separate callbacks.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.Assertions
import fi.selbenix.editions.internal.io.AllIssuesLoader

import java.util.Date
import java.util.UUID

class IssueCatalog(
    private val allIssuesLoader: AllIssuesLoader
) : MaggioIssueByIdProvider {
    private var loadedIssues: List<MaggioIssue>? = null
    /**
     * Both maps are derived from loadedIssues, and updateIssues clears and refills them together.
     */
    private var issues: MutableMap<UUID, MaggioIssue> = mutableMapOf()

    private var issuesByProduct: MutableMap<String, Array<UUID>> = mutableMapOf()

    private var listeners = mutableSetOf<Listener>()

    fun allIssues(): List<MaggioIssue> = loadedIssues ?: emptyList()

    override fun issue(issueId: UUID): MaggioIssue? = issues[issueId]

    fun issuesForProduct(productTag: String): Array<UUID> = issuesByProduct[productTag] ?: emptyArray()

    fun allIssueUuids(): Array<UUID> = allIssues().map { it.uuid }.toTypedArray()

    fun allProductTags(): List<String> = loadedIssues?.map { it.productTag }?.toSet()?.toList() ?: listOf()

    fun filteredIssues(predicate: (MaggioIssue) -> Boolean): Array<MaggioIssue> =
        loadedIssues?.filter(predicate)?.toTypedArray() ?: emptyArray()

    /**
     * Sorts newest publishDate first; compareValues ranks null as smallest, so issues without a
     * date come after dated ones.
     */
    fun latestIssueForProductTag(productTag: String): MaggioIssue? = loadedIssues
        ?.filter { it.productTag == productTag }
        ?.sortedWith(Comparator { o1, o2 -> compareValues(o2.publishDate, o1.publishDate) })
        ?.firstOrNull()

    fun updateOnDiskStateForIssue(
        issueId: UUID,
        onDisk: Boolean,
        readyToBePreparedForPresentation: Boolean,
        downloadDate: Date?
    ) {
        val issue = this.issues[issueId]
        issue?.isOnDisk = onDisk
        // An existing downloadDate is kept when a new non-null one arrives, and a null argument
        // clears it. An unknown id changes nothing, but listeners are still notified.
        if ((issue?.downloadDate == null && downloadDate != null) || downloadDate == null) {
            issue?.downloadDate = downloadDate
        }
        issue?.isReadyToBePreparedForPresentation = readyToBePreparedForPresentation
        notifyListenersIssuesInformationUpdated()
    }

    fun updateIssues() {
        updateIssues(null)
    }

    fun updateIssues(
        completion: ((success: Boolean) -> Unit)?
    ) {
        Assertions.assertMainThread()

        allIssuesLoader.loadIssues { issues, error ->
            if (error == null) {
                loadedIssues = issues
                this.issues.clear()
                issuesByProduct.clear()

                loadedIssues?.forEach {
                    this.issues[it.uuid] = it
                }

                allProductTags().forEach {
                    issuesByProduct[it] = loadedIssues
                        ?.filter { issue -> issue.productTag == it }
                        ?.map { issue -> issue.uuid }
                        ?.toTypedArray() ?: arrayOf()
                }
            }

            // Runs on both success and failure; a failed load keeps the previous data, but
            // listeners still get onCatalogUpdated.
            completion?.invoke(error == null)

            notifyListenersCatalogUpdated()
        }
    }

    private fun notifyListenersCatalogUpdated() {
        // Iterates over a copy so listeners can add or remove themselves during the callback.
        val listeners = listeners.toSet()
        for (listener in listeners) {
            listener.onCatalogUpdated()
        }
    }

    private fun notifyListenersIssuesInformationUpdated() {
        val listeners = listeners.toSet()
        for (listener in listeners) {
            listener.onIssuesInformationUpdated()
        }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    interface Listener {
        fun onCatalogUpdated()

        fun onIssuesInformationUpdated()
    }

}
