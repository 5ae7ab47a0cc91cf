/*
 * Reports the catalog's on-disk issues to a listener, re-running refresh on both catalog and
 * issue-information updates, since either can change which issues are on disk. Catalog callbacks
 * arrive only between resume and pause, though refresh can also be called directly.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder

class DownloadedIssuesLoader : IssueLoader {
    private var listener: IssueLoader.IssueLoaderListener? = null
    private val issueCatalog: IssueCatalog? = IssueCatalogHolder.issueCatalog
    private val issueCatalogListener = object : IssueCatalog.Listener {
        override fun onCatalogUpdated() {
            refresh()
        }

        override fun onIssuesInformationUpdated() {
            refresh()
        }
    }

    override fun refresh() {
        // A missing catalog yields an empty list, so the listener is still notified.
        val issues = issueCatalog?.filteredIssues {
            it.isOnDisk
        } ?: emptyArray()

        listener?.onIssuesLoaded(this, listOf(*issues))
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
