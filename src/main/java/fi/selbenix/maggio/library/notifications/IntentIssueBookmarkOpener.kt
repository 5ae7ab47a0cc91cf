/*
 * Recognises intents whose extras carry an issue guid and page, and opens that issue page through
 * IssueBookmarkOpener, which is given the open and display callbacks.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.Intent
import fi.selbenix.editions.internal.catalog.CatalogEntry

class IntentIssueBookmarkOpener(
    context: Context,
    openIssue: (CatalogEntry, Int) -> Unit,
    displayIssue: (CatalogEntry) -> Unit
) {
    val issueBookmarkOpener = IssueBookmarkOpener(
        context = context,
        openIssue = openIssue,
        displayIssue = displayIssue
    )
    /**
     * Requires both issue-guid and issue-page extras, while openIssueFromIntent itself needs only
     * the guid.
     */
    fun checkIssueBookmarkFromIntent(intent: Intent): Boolean {
        val extras = intent.extras ?: return false
        return extras.getString("issue-guid") != null && extras.getString(
            "issue-page"
        ) != null
    }

    fun openIssueFromIntent(intent: Intent) {
        val extras = intent.extras
        if (extras == null) return
        val guid =
            extras.getString("issue-guid")
        if (guid == null) return
        val pageString =
            extras.getString("issue-page")
        // A missing page extra defaults to page 1; a present one is parsed with toInt.
        val page = if (pageString != null) pageString.toInt() else 1
        issueBookmarkOpener.openIssue(guid, page)
    }

}
