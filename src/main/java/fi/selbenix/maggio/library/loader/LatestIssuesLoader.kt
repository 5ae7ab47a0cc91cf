/*
 * Collects the newest catalog entry for each product tag, optionally keeps only those whose
 * organizationTag matches, and hands the result to the listener. When products is null, every
 * product tag in the catalog is used instead. Only catalog updates trigger refresh, and only
 * between resume and pause; issue-information updates are ignored.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.catalog.CatalogEntry

import java.util.ArrayList

class LatestIssuesLoader(
    private val products: Array<String>?,
    private val organizationTag: String?
) : IssueLoader {

    private var listener: IssueLoader.IssueLoaderListener? = null

    private val issueCatalog: IssueCatalog? = IssueCatalogHolder.issueCatalog
    private val issueCatalogListener = object : IssueCatalog.Listener {
        override fun onCatalogUpdated() {
            refresh()
        }

        override fun onIssuesInformationUpdated() {
            // Nothing to do
        }
    }

    override fun refresh() {
        // With no listener set, refresh returns early without querying the catalog.
        val listener = this.listener ?: return
        if (issueCatalog == null) {
            listener.onIssuesLoaded(this, ArrayList())
            return
        }

        val usedProductTags = products?.toList() ?: issueCatalog.allProductTags()
        val latestIssues = ArrayList<CatalogEntry>()
        for (productTag in usedProductTags) {
            // Product tags with no latest issue are skipped, so the list can be shorter than
            // usedProductTags.
            issueCatalog?.latestIssueForProductTag(productTag)?.let { latestIssues.add(it) }
        }

        // A null organizationTag keeps all latest issues; for example, tag x over entries tagged
        // x, y, x keeps two.
        val filteredLatestIssues = organizationTag?.let {
            val organizationIssues = ArrayList<CatalogEntry>()
            for (issue in latestIssues) {
                if (organizationTag == issue.organizationTag) {
                    organizationIssues.add(issue)
                }
            }
            organizationIssues
        } ?: latestIssues
        listener.onIssuesLoaded(this, filteredLatestIssues)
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
