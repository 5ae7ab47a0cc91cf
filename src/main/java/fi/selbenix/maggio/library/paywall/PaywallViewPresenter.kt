/*
 * Contract for showing a paywall for a catalog entry when needed.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.editions.internal.catalog.CatalogEntry

public interface PaywallViewPresenter {

    public fun showPaywallViewIfNeeded(officialCatalogEntry: CatalogEntry, extraParams: Map<String, String>)
}
