/*
 * Shows the paywall for an entry the user cannot download, passing no extra parameters. It does
 * nothing while no presenter is set.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.paywall.PaywallViewPresenterHolder

class NoDownloadEntitlementsProcessor {

    fun processIssueWithNoAccessToDownload(entry: CatalogEntry) {
        val paywallViewPresenter = PaywallViewPresenterHolder.paywallViewPresenter
        paywallViewPresenter?.showPaywallViewIfNeeded(entry, emptyMap())
    }

}
