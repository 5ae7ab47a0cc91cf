package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter

// Purchase flow injection contexts, kept by string key.
internal object InjectionContextProvider {
    /**
     * Mutable and shared across the process; entries stay until removed, and a second put with the
     * same key replaces the first.
     */
    val contexts = mutableMapOf<String, PurchaseFlowViewPresenter.InjectionContext>()
}
