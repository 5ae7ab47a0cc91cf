/*
 * Stores product identifiers set through configure and builds a PurchaseManager from them when
 * asked.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity

object PurchaseManagerProvider {
    private var singleProductIdentifier: String? = null
    private var bundleProductIdentifier: String? = null
    private var subscriptionProductIdentifiers: Array<String>? = null

    /**
     * Each call replaces all three values, and any omitted argument resets to null.
     */
    fun configure(
        singleProductIdentifier: String? = null,
        bundleProductIdentifier: String? = null,
        subscriptionProductIdentifiers: Array<String>? = null,
    ) {
        this.singleProductIdentifier = singleProductIdentifier
        this.bundleProductIdentifier = bundleProductIdentifier
        this.subscriptionProductIdentifiers = subscriptionProductIdentifiers
    }

    /**
     * Returns null until at least one identifier is set. After that, each call builds a new
     * PurchaseManager with the stored identifiers and false as the fixed sixth argument.
     */
    fun productDetailManager(
        activity: Activity,
        events: PurchaseManager.Events,
        listener: PurchaseManager.Listener? = null,
    ) = if (singleProductIdentifier == null &&
        bundleProductIdentifier == null &&
        subscriptionProductIdentifiers == null
    ) {
        null
    } else {
        PurchaseManager(
            activity,
            singleProductIdentifier,
            bundleProductIdentifier,
            subscriptionProductIdentifiers,
            events,
            false,
            listener,
        )
    }
}
