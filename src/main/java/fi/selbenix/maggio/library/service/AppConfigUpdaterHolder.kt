/*
 * Holds one shared AppConfigUpdater, built by configure from the given arguments plus
 * DistributionServiceProvider. Each later configure call replaces the earlier instance.
 */
package fi.selbenix.maggio.library.service

import android.content.Context

import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AppConfigUpdate

object AppConfigUpdaterHolder {
    private lateinit var appConfigUpdater: AppConfigUpdater

    fun configure(
        context: Context,
        appId: String,
        userProfile: UserProfile,
        onAppSyncCompletedCallback: () -> Unit,
        syncBroadcaster: SyncBroadcaster,
        appConfigUpdate: AppConfigUpdate
    ) {
        appConfigUpdater =
            AppConfigUpdater(context, appId, DistributionServiceProvider, userProfile, onAppSyncCompletedCallback, syncBroadcaster, appConfigUpdate)
    }

    /**
     * configure must run first; reading the lateinit field before that throws
     * UninitializedPropertyAccessException.
     */
    fun appConfigUpdater() = appConfigUpdater
}
