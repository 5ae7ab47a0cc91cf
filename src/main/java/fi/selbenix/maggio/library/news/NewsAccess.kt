/*
 * Decides whether the user may read full news articles. It combines a free-access flag,
 * entitlement checks from an optional provider, and a cached list of the latest issues.
 * LatestIssuesLoader fills that cache after refresh, so until a load completes only the first
 * three checks can grant access.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.loader.LatestIssuesLoader

class NewsAccess(
    private val freeFullArticleAccess: Boolean,
    private val allAccessEntitlementProductTags: Array<String>?,
    private val entitlementsProvider: IssueAccessInformationProvider? = null,
    val accessEntitlements: List<String>?,
) {
    val userHasAccessToFullArticles: Boolean
        get() {
            var hasAccessToIssue = false
            accessEntitlements?.forEach {
                if (entitlementsProvider?.accessToProduct(it) == IssueAccess.HAS_ACCESS) {
                    hasAccessToIssue = true
                }
            }
            // Access holds if articles are free, the provider grants everything, or any listed
            // entitlement grants its product. Otherwise it needs a cached all-access issue that
            // the provider grants, so with no provider or no loaded issues the result is false.
            return if ((!freeFullArticleAccess) &&
                entitlementsProvider?.accessToEverything() != IssueAccess.HAS_ACCESS &&
                !hasAccessToIssue
            ) {
                allAccessEntitlementIssues?.firstOrNull {
                    entitlementsProvider?.accessToIssue(it) == IssueAccess.HAS_ACCESS
                } != null
            } else {
                true
            }
        }

    private var allAccessEntitlementIssues: List<CatalogEntry>? = null
    private var refreshCompletionCallback: (() -> Unit)? = null

    private val latestIssuesLoader = LatestIssuesLoader(null, null)

    init {
        latestIssuesLoader.setListener { _, latestIssues ->
            allAccessEntitlementProductTags?.let { tags ->
                allAccessEntitlementIssues = latestIssues.filter { issue ->
                    tags.contains(issue.productTag)
                }
            }
            refreshCompletionCallback?.invoke()
            // The callback fires once per load and is then cleared; refresh(completion) replaces
            // any callback still pending.
            refreshCompletionCallback = null
        }
    }

    fun refresh() {
        latestIssuesLoader.refresh()
    }

    fun refresh(completion: () -> Unit) {
        refreshCompletionCallback = completion
        latestIssuesLoader.refresh()
    }
}
