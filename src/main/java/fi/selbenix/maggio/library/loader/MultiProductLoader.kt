/*
 * Loads the catalog issues that belong to any of the given products, optionally restricted to one
 * organizationTag, and passes them to the listener as a list. With more than one product, issues
 * are ordered by newest publishDate first, and ties are broken by the product's position in the
 * products array. Refresh runs on catalog updates received between resume and pause.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.catalog.MaggioIssue

class MultiProductLoader(
    private val products: Array<String>,
    private val organizationTag: String? = null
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
        // An absent catalog gives an empty array, so the listener is still called, with an empty
        // list.
        var issues = issueCatalog?.filteredIssues { products.contains(it.productTag) } ?: emptyArray()

        organizationTag?.let { organizationTag ->
            issues = issues.filter { organizationTag == it.organizationTag }.toTypedArray()
        }

        // With multiple products the issues are sorted by publish date, newest first.
        if (products.size > 1) {
            // For example, with products [A, B] and an A issue and a B issue sharing a date, the A
            // issue comes first.
            val comparator = Comparator { one: MaggioIssue, another: MaggioIssue ->
                if (one.publishDate == another.publishDate) {
                    // Equal publish dates are ordered by the product's position in the products array.
                    products.indexOf(one.productTag).compareTo(products.indexOf(another.productTag))
                } else {
                    // The arguments are swapped so that a later date sorts before an earlier one.
                    another.publishDate.compareTo(one.publishDate)
                }
            }
            if (issues.size > 1) {
                issues.sortWith(comparator)
            }
        }
        listener?.onIssuesLoaded(this, issues.toList())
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
