/*
 * Chooses which toast, if any, to show after a subscription restore, and treats automatic restores
 * differently from restores the user started.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.widget.Toast

import fi.joroistenlehti.R
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

class SubscriptionRestoreUiNotifier(
    private val context: () -> Context?,
    private val automaticIapRestorer: AutomaticIapRestorer? = null,
) {
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    fun notifyUserIfNeeded(
        data: InAppPurchaseDescriptions?,
        isFailedRestore: Boolean,
    ) {
        // When the context lambda returns null, nothing happens, not even the flag reset.
        context()?.let { context ->
            val isManual = !(automaticIapRestorer?.restoringPaywallPurchasesAutomatically ?: false)
            automaticIapRestorer?.restoringPaywallPurchasesAutomatically = false
            // An automatic restore stays silent when it fails or finds no subscriptions, and only
            // announces a restore that found subscriptions. A manual restore always gets a toast:
            // error, nothing to restore, or restored.
            if (isManual || !isFailedRestore) {
                // True when the data, its subscriptions or the list is null, or the list is empty.
                val hasNoSubscriptionsToRestore = data?.subscriptions?.isNotEmpty() != true
                if (hasNoSubscriptionsToRestore && !isManual) {
                    return@let
                }
                if (isFailedRestore) {
                    Toast.makeText(
                        context,
                        localeContext.getString(R.string.ui_detail_error_restore),
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (hasNoSubscriptionsToRestore) {
                    Toast.makeText(
                        context,
                        localeContext.getString(R.string.ui_no_subscription_to_restore),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        context,
                        localeContext.getString(R.string.ui_subscription_restored),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
