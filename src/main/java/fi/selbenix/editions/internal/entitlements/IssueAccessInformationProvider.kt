/*
 * Contract for a source of issue-access answers, given as IssueAccess for everything, for one
 * product tag or for one catalog entry. identifier names the source, and registered listeners hear
 * about successful updates or failures.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry

interface IssueAccessInformationProvider {

    interface Listener {
        fun issueAccessInformationProviderDidUpdateAccessInformation(provider: IssueAccessInformationProvider)
        fun issueAccessInformationUpdateDidFailWithError(provider: IssueAccessInformationProvider, error: Exception)
    }

    fun accessToEverything(): IssueAccess
    fun accessToProduct(productTag: String): IssueAccess
    fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess

    val identifier: EntitlementsSource

    fun addAccessInformationUpdatesListener(listener: Listener)
    fun removeAccessInformationUpdatesListener(listener: Listener)
}
