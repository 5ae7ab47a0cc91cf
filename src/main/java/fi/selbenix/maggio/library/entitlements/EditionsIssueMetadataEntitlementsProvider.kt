/*
 * Answers issue access from catalog metadata alone. Free issues are accessible; other issues are
 * unknown when an access tag was given and denied when it was not. Whole-catalog and product
 * queries are always denied, listener registration does nothing, and the source is reported as
 * none.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider

public class EditionsIssueMetadataEntitlementsProvider(accessTag: String?): IssueAccessInformationProvider {

    /**
     * Only whether the tag is null matters; its text is never read.
     */
    private val issueAccess = if (accessTag == null) IssueAccess.NO_ACCESS else IssueAccess.UNKNOWN

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) = Unit

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) = Unit


    override fun accessToEverything(): IssueAccess = IssueAccess.NO_ACCESS

    override fun accessToProduct(productTag: String): IssueAccess = IssueAccess.NO_ACCESS

    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        return if (catalogEntry.isAvailableFree) IssueAccess.HAS_ACCESS
        else issueAccess
    }

    override val identifier: EntitlementsSource
        get() = EntitlementsSource.NONE
}
