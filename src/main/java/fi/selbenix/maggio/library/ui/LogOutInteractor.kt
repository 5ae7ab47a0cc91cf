/*
 * Signs the user out in a fixed order. It stops background library syncing and config updates,
 * deletes downloaded issues, then clears the signed-in flags and stored authorization. Next it
 * notifies the entitlement providers, and last it removes the issue cache directory in the
 * background. completion runs after that deletion, or directly when there is no user profile.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context

import fi.selbenix.common.IOUtils
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.LibrarySync
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.model.AppInfoProviderHolder
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.service.AppConfigUpdaterHolder

/**
 * Helper functions for tasks done on logging out
 */
class LogOutInteractor(private val context: Context) {
    private val librarySync: LibrarySync = LibrarySyncHolder.librarySync()
    private val appConfigUpdater: AppConfigUpdater = AppConfigUpdaterHolder.appConfigUpdater()
    /**
     * May be null, which is why every use below goes through a safe call.
     */
    private val userProfile = UserProfile.newInstance(context)
    private val issueDownloader = IssueDownloader.INSTANCE
    private val distEntitlementsProvider = DistEntitlementsProviderHolder.distEntitlementsProvider

    fun logOut(completion: () -> Unit) {
        // Pending updates are cancelled before any data is removed.
        librarySync.cancelUpdates()
        appConfigUpdater.cancelUpdates()
        issueDownloader.deleteAllIssues()

        LibraryAnalytics.setSignedIn(false)
        AppInfoProviderHolder.appInfoProvider?.signedIn = false
        userProfile?.clearAuthorization()
        // The worker entitlements provider is signed out only when its holder reports it is
        // configured.
        if (EntitlementsWorkerEntitlementsProviderHolder.isConfigured()) {
            EntitlementsWorkerEntitlementsProviderHolder.entitlementsWorkerEntitlementsProvider()
                .userSignOut()
        }
        // Preview deployments skip the sign-out notification to the distribution entitlements
        // provider.
        if (!LibraryDeployment.isPreview()) {
            distEntitlementsProvider?.onSignOut()
        }
        // The cache directory comes from the profile's storage location, and completion runs from
        // the deletion callback. When userProfile is null, the elvis branch calls completion
        // directly.
        userProfile?.run {
            val dataDir = DataStorage.issuesCacheDir(context, storageLocation())
            IOUtils.deleteDirQuietlyInBackground(dataDir) {
                completion()
            }
        } ?: completion()
    }
}
