/*
 * Keeps one process-wide entitlements provider, built by configure and read back through the
 * accessors. configure sets up the shared token gateway with the user profile, creates the
 * provider, and attaches the analytics injector and alerts coordinator as listeners. configure
 * must run before entitlementsWorkerEntitlementsProvider(), which throws until then. A second
 * configure call replaces the stored provider with a new one and new listeners.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.SharedPreferences
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.EntitlementsAnalyticsDataInjector
import fi.selbenix.maggio.library.ui.EntitlementsAlertsCoordinatorHolder
import java.io.File
import java.net.URL

object EntitlementsWorkerEntitlementsProviderHolder {
    private var entitlementsWorkerEntitlementsProvider: EntitlementsWorkerEntitlementsProvider? = null

    fun configure(entitlementsWorkerUrl: URL,
                  appdataNetworking: IAppdataNetworking,
                  userProfile: UserProfile,
                  preferences: SharedPreferences,
                  cacheFile: File) {
        // UserTokenGateway is passed as a shared object, so it gets the profile before the
        // provider that uses it is built.
        UserTokenGateway.configure(userProfile)
        entitlementsWorkerEntitlementsProvider = EntitlementsWorkerEntitlementsProvider(
                entitlementsWorkerUrl,
                appdataNetworking,
                UserTokenGateway,
                PreferencesBasicAuthGateway(preferences),
                cacheFile)

        // The injector is first given the provider's current legacyAnalyticsData and then
        // registered, so it holds the starting state as well as later updates.
        EntitlementsAnalyticsDataInjector().let {
            it.analyticsDataUpdated(entitlementsWorkerEntitlementsProvider?.legacyAnalyticsData)
            entitlementsWorkerEntitlementsProvider?.addAnalyticsDataListener(it)
            entitlementsWorkerEntitlementsProvider?.addAlertsListener(EntitlementsAlertsCoordinatorHolder.entitlementsAlertsCoordinator)
        }
    }

    /**
     * Unlike the nullable accessor below, this one throws when configure has not run yet.
     */
    @Throws
    fun entitlementsWorkerEntitlementsProvider() = entitlementsWorkerEntitlementsProvider
            ?: throw Exception("class not initialized")

    fun nullableEntitlementsWorkerEntitlementsProvider() = entitlementsWorkerEntitlementsProvider

    fun isConfigured() = nullableEntitlementsWorkerEntitlementsProvider() != null
}
