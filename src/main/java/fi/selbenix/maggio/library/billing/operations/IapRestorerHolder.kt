/*
 * Keeps one shared IapRestorer, replaced on each configure call and null until the first one.
 * IapRestorer reads its holders at construction, so it sees the paywall and locale context present
 * when configure runs.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import fi.selbenix.maggio.library.billing.PurchaseManager

internal object IapRestorerHolder {

    var iapRestorer: IapRestorer? = null

    fun configure(
            isMaggioEnabled: Boolean,
            isNewsPaywallEnabled: Boolean,
            manager: PurchaseManager?,
            activityProvider: () -> Activity?,
    ) {
        iapRestorer =
                IapRestorer(
                        isMaggioEnabled = isMaggioEnabled,
                        isNewsPaywallEnabled = isNewsPaywallEnabled,
                        purchaseManager = manager,
                        activityProvider = activityProvider
                )
    }
}
