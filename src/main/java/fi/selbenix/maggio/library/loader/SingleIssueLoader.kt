/*
 * Looks up the catalog issue whose guid equals the given one and reports it to the listener as a
 * one-element list. When there is no catalog or no match, it reports an empty list instead.
 * Refresh reruns on catalog updates between resume and pause, and issue-information updates are
 * ignored.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.catalog.MaggioIssue

class SingleIssueLoader(private val guid: String) : IssueLoader {
    private var listener: IssueLoader.IssueLoaderListener? = null

    private val issueCatalog: IssueCatalog? = IssueCatalogHolder.issueCatalog
    private val issueCatalogListener = object : IssueCatalog.Listener {
        override fun onCatalogUpdated() {
            refresh()
        }

        override fun onIssuesInformationUpdated() {
        }
    }

    override fun refresh() {
        val issue: MaggioIssue? = issueCatalog?.filteredIssues { it.guid == guid }?.let {
            // If several issues share the guid, only the first one returned by filteredIssues is
            // reported.
            if (it.isNotEmpty()) return@let it[0]
            return@let null
        }
        if (issue == null) {
            listener?.onIssuesLoaded(this, emptyList<MaggioIssue>())
        } else {
            listener?.onIssuesLoaded(this, listOf(issue))
        }
    }
    override fun pause() {
        issueCatalog?.removeListener(issueCatalogListener)
    }
    override fun resume() {
        issueCatalog?.addListener(issueCatalogListener)
    }
    override fun setListener(listener: IssueLoader.IssueLoaderListener?) {
        this.listener = listener
    }
}
