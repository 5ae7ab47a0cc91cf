/*
 * Merges several access providers into one by treating access as granted when any provider grants
 * it. In accessToIssue an UNKNOWN answer is reported only if no provider grants access; the other
 * queries collapse UNKNOWN into NO_ACCESS. The object subscribes to every wrapped provider on
 * construction and passes each update or failure on to its own listeners, naming itself as the
 * source. An empty provider list yields NO_ACCESS everywhere and NONE as identifier.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider

class MultiEntitlementsProvider(
    private val entitlementsProviders: List<IssueAccessInformationProvider>
) : IssueAccessInformationProvider, IssueAccessInformationProvider.Listener {

    /**
     * Registered outside listeners, kept free of duplicates by
     * addAccessInformationUpdatesListener.
     */
    private val listeners: MutableList<IssueAccessInformationProvider.Listener> = mutableListOf()

    /**
     * Subscribing here means that callbacks can arrive as soon as construction ends.
     */
    init {
        entitlementsProviders.forEach {
            it.addAccessInformationUpdatesListener(this)
        }
    }

    override fun accessToEverything(): IssueAccess {
        for (entitlementsProvider in entitlementsProviders) {
            if (entitlementsProvider.accessToEverything() == IssueAccess.HAS_ACCESS) {
                return IssueAccess.HAS_ACCESS
            }
        }
        return IssueAccess.NO_ACCESS
    }

    /**
     * Providers may be asked twice. For example, answers [NO_ACCESS, UNKNOWN] give UNKNOWN, and
     * [UNKNOWN, HAS_ACCESS] give HAS_ACCESS, because the first pass takes priority.
     */
    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        for (entitlementsProvider in entitlementsProviders) {
            if (entitlementsProvider.accessToIssue(catalogEntry) == IssueAccess.HAS_ACCESS) {
                return IssueAccess.HAS_ACCESS
            }
        }
        for (entitlementsProvider in entitlementsProviders) {
            if (entitlementsProvider.accessToIssue(catalogEntry) == IssueAccess.UNKNOWN) {
                return IssueAccess.UNKNOWN
            }
        }
        return IssueAccess.NO_ACCESS
    }

    override fun accessToProduct(productTag: String): IssueAccess {
        for (entitlementsProvider in entitlementsProviders) {
            if (entitlementsProvider.accessToProduct(productTag) == IssueAccess.HAS_ACCESS) {
                return IssueAccess.HAS_ACCESS
            }
        }
        return IssueAccess.NO_ACCESS
    }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }

    /**
     * This is the source of the first provider that grants access to everything. A provider that
     * only grants single issues or products does not count.
     */
    override val identifier: EntitlementsSource get() {
        for (entitlementsProvider in entitlementsProviders) {
            if (entitlementsProvider.accessToEverything() == IssueAccess.HAS_ACCESS) {
                return entitlementsProvider.identifier
            }
        }
        return EntitlementsSource.NONE
    }

    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        // Iterating a copy lets a listener add or remove listeners during the callback without
        // breaking the loop.
        listeners.toList().forEach {
            it.issueAccessInformationProviderDidUpdateAccessInformation(this)
        }
    }

    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Exception) {
        listeners.toList().forEach {
            it.issueAccessInformationUpdateDidFailWithError(this, e)
        }
    }
}
