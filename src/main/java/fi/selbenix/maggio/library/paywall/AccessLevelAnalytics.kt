/*
 * Derives the reader's access level from an optional NewsPaywall and publishes it as
 * LibraryAnalytics external attributes. On construction it writes the attributes once and then
 * listens to the entitlements provider. Each successful access-information update rewrites the
 * attributes, while a failed update leaves the previous values in place. The
 * AllAccessEntitlementSource attribute is present only while the level is all-access and is
 * removed otherwise; its value is translated from the provider's identifier.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.analytics.NewsEventAccessLevel
import fi.selbenix.maggio.library.news.analytics.NewsEventAllAccessEntitlementSource

class AccessLevelAnalytics(
    private val entitlementsProvider: IssueAccessInformationProvider,
    private val paywall: NewsPaywall?,
) {
    /**
     * The when is used as an expression with no else, so it must cover every EntitlementsSource
     * value, and each one maps to the same-named analytics value.
     */
    private fun accessEntitlementSource(): NewsEventAllAccessEntitlementSource {
        return when (entitlementsProvider.identifier) {
            EntitlementsSource.NONE -> NewsEventAllAccessEntitlementSource.NONE
            EntitlementsSource.LOGIN -> NewsEventAllAccessEntitlementSource.LOGIN
            EntitlementsSource.IAP -> NewsEventAllAccessEntitlementSource.IAP
        }
    }

    private fun updateAccessLevelAnalytics() {
        val accessLevel = accessLevel()
        LibraryAnalytics.addExternalAttributes(
            mapOf(
                "AccessLevel" to accessLevel.analyticsValue,
            ),
        )

        if (accessLevel == NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT) {
            val allAccessEventSource = allAccessEventSource().analyticsValue
            LibraryAnalytics.addExternalAttributes(
                mapOf(
                    "AllAccessEntitlementSource" to allAccessEventSource,
                ),
            )
        } else {
            // Removing the attribute stops a stale source from staying attached after access drops
            // from all-access to metered or none.
            LibraryAnalytics.removeExternalAttribute("AllAccessEntitlementSource")
        }
    }

    /**
     * With a null paywall the safe call yields null, which is not HAS_ACCESS, so the result falls
     * through to NO_ACCESS. A paywall that answers anything other than HAS_ACCESS gives
     * METERED_ACCESS.
     */
    fun accessLevel(): NewsEventAccessLevel {
        return if (paywall?.hasAccessToEverything() == IssueAccess.HAS_ACCESS) {
            NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT
        } else if (paywall != null) {
            NewsEventAccessLevel.METERED_ACCESS
        } else {
            NewsEventAccessLevel.NO_ACCESS
        }
    }

    /**
     * Recomputes the access level on every call, so the result is NONE unless the paywall reports
     * HAS_ACCESS right now.
     */
    fun allAccessEventSource(): NewsEventAllAccessEntitlementSource {
        val accessLevel = accessLevel()
        return when (accessLevel) {
            NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT -> {
                accessEntitlementSource()
            }

            NewsEventAccessLevel.METERED_ACCESS,
            NewsEventAccessLevel.NO_ACCESS,
            -> NewsEventAllAccessEntitlementSource.NONE
        }
    }

    private fun listenToEntitlementsChanges() {
        entitlementsProvider.addAccessInformationUpdatesListener(object : IssueAccessInformationProvider.Listener {
            override fun issueAccessInformationProviderDidUpdateAccessInformation(
                issueAccessInformationProvider: IssueAccessInformationProvider,
            ) {
                updateAccessLevelAnalytics()
            }

            override fun issueAccessInformationUpdateDidFailWithError(
                issueAccessInformationProvider: IssueAccessInformationProvider,
                e: Exception,
            ) {
                // no-op.
            }
        })
    }

    /**
     * The attributes are written before the listener is registered, so they exist even if the
     * provider never sends an update.
     */
    init {
        updateAccessLevelAnalytics()
        listenToEntitlementsChanges()
    }
}
