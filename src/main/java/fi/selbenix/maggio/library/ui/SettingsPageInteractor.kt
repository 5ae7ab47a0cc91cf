/*
 * Turns settings-screen actions into navigation, activity launches, logout and storage-location
 * changes for one Activity. Its collaborators are taken from holder singletons once, at
 * construction; the navigation coordinator and purchase restorer may be null, and calls through
 * them are then skipped. Sign-in picks a modal paywall view or an activity started for result,
 * based on the app's login view configuration. A storage change is confirmed in a dialog, after
 * which the companion clears the old cache and ETags, saves the new location and restarts the app.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.Intent
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import fi.joroistenlehti.R
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.AppUtils
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.billing.operations.IapRestorerHolder
import fi.selbenix.maggio.library.login.ui.WebViewActivity
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity
import fi.selbenix.maggio.library.preview.util.AuthorUtils
import fi.selbenix.maggio.library.util.DebugInfoSender

class SettingsPageInteractor(private val activity: Activity) {
    private val logOutInteractor: LogOutInteractor = LogOutInteractor(activity)
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val navigationCoordinator: NavigationCoordinator? = NavigationCoordinatorHolder.navigationCoordinator
    private val debugInfoSender: DebugInfoSender = DebugInfoSender(activity)
    private val screenTracker = ScreenTrackerHolder.screenTracker
    private val iapRestorer: IapRestorer? = IapRestorerHolder.iapRestorer

    private fun showPaywallLoginView(): Boolean {
        return firstLoginViewItemIsPaywallSignIn()
    }

    private fun firstLoginViewItemIsPaywallSignIn(): Boolean {
        // newInstance may return null; a null at any step of the chain yields false, so sign-in
        // falls back to the activity flow.
        val appConfig = UserProfile.newInstance(activity)?.appConfig
        val loginViewConfiguration = appConfig?.loginViewConfiguration
        return loginViewConfiguration != null && loginViewConfiguration.isPaywallSignInConfiguration()
    }

    private fun startLogoutActivityIfNeeded(userProfile: UserProfile) {
        val uri = userProfile.appConfig?.logoutUrl
        // With no logout URL no web view opens, but doSignOut still runs the local logout.
        if (uri != null) {
            val intent = WebViewActivity.intent(
                activity,
                uri,
                localeContext.getString(R.string.ui_sign_out_button_title)
            )
            activity.startActivity(intent)
        }
    }

    fun doDeleteAccount(userProfile: UserProfile) {
        // Does nothing when either the template or the user name is null. Every "{base64}" in the
        // template is replaced: user name "ab" encodes to "YWI=", so ".../{base64}" becomes
        // ".../YWI=".
        userProfile.appConfig?.deleteAccountUrlTemplate?.let { deleteAccountUrlTemplate ->
            val userSlug = userProfile.userName ?: return
            // Base64.URL_SAFE avoids '+' and '/' in the URL and NO_WRAP the trailing newline; '='
            // padding goes into the URL as it is.
            val base64UserSlug = Base64.encode(userSlug.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
                .toString(Charsets.UTF_8)
            val deleteAccountUrl = deleteAccountUrlTemplate.replace("{base64}", base64UserSlug)
            CommonIntentLauncher.openUrl(deleteAccountUrl, activity)
        }
    }

    fun doShowPrivacyPolicy() {
        navigationCoordinator?.showPrivacyPolicyFragment()
        // The fragment is shown first, then the consent tap is handled.
        onPrivacyPolicyConsentButtonTapped()
    }

    fun doRestorePurchases() {
        iapRestorer?.restorePurchases()
    }

    fun doSignIn() {
        onUserTouchedLoginButton()
        // The paywall path opens the modal with no arguments and records no screen change; only
        // the other path reports "UserWantsToSignIn" before launching sign-in.
        if (showPaywallLoginView()) {
            navigationCoordinator?.showModalSignInView(null, emptyMap())
        } else {
            screenTracker.currentScreenChanged("UserWantsToSignIn")
            startSignInForResult(activity)
        }
    }

    fun doSignOut(userProfile: UserProfile) {
        onUserTouchedLogoutButton()
        startLogoutActivityIfNeeded(userProfile)
        // The callback is empty, and the preview branch below runs as soon as logOut returns,
        // without waiting for it.
        logOutInteractor.logOut {
        }

        // Only preview deployments clean up author data and immediately ask for sign-in again.
        if (LibraryDeployment.isPreview()) {
            AuthorUtils.cleanUp(activity)
            startSignInForResult(activity)
        }
    }

    fun doSwitchAccounts() {
        activity.startActivity(Intent(activity, AccountPickerActivity::class.java))
        // The current activity is finished, so the picker takes its place instead of sitting above
        // settings.
        activity.finish()
    }

    fun doSendDebugInfo() {
        debugInfoSender.sendDebugInfo()
    }

    fun openLegalInformationActivity() {
        activity.startActivity(Intent(activity, LegalInformationActivity::class.java))
    }

    fun doShowPushNotificationSettings() {
        navigationCoordinator?.showPushNotificationSettingsUI()
    }

    fun setStorageLocation(
        userProfile: UserProfile,
        storageLocation: StorageOption,
        cancelCallback: SettingsPageFragment.CancelCallback
    ) {
        // Picking the current location does nothing: no dialog and no cancel callback.
        if (storageLocation == userProfile.storageLocation()) {
            return
        }
        AlertDialog.Builder(activity).run {
            setTitle(localeContext.getString(R.string.ui_data_storage_alert_title))
            setMessage(localeContext.getString(R.string.ui_data_storage_alert_message))
            // Confirming calls the companion overload, which clears data and restarts the app.
            setPositiveButton(localeContext.getString(R.string.ui_data_storage_alert_positive)) { _, _ ->
                setStorageLocation(userProfile, storageLocation, activity)
            }
            setNegativeButton(localeContext.getString(R.string.ui_data_storage_alert_negative)) { _, _ -> cancelCallback.onCancel() }
            // Back presses and outside taps are reported the same way as the negative button, so
            // the caller learns the choice was not applied.
            setOnCancelListener { cancelCallback.onCancel() }
            // A failed show is only logged; cancelCallback is then never called.
            try {
                create().show()
            } catch (e: Exception) {
                Log.error(e)
            }
        }
    }

    companion object {
        /**
         * Exposed as a static method so Java callers can use it without an instance.
         */
        @JvmStatic
        fun setStorageLocation(userProfile: UserProfile, storageLocation: StorageOption, activity: Activity) {
            // Order matters: data at the old location is cleared, the new location is saved, then
            // the app restarts so every component reopens storage at the new location.
            clearAndDeleteAppData(userProfile, activity)
            userProfile.setStorageLocation(storageLocation)
            AppUtils.restartApp(activity)
        }

        /**
         * Runs before the new location is stored, so the cache directory removed is the one under
         * the old location, and stored ETags are cleared so later requests don't reuse
         * conditional headers for files that may not be on disk.
         */
        private fun clearAndDeleteAppData(userProfile: UserProfile, activity: Activity) {
            val cacheFolder = DataStorage.issuesCacheDir(
                activity,
                userProfile.storageLocation()
            )
            // A null cache directory skips deletion but ETags are still cleared below.
            if (cacheFolder != null) {
                Helpers.deleteDirectory(cacheFolder)
            } else {
                Log.error("issues cache dir is null for some reason")
            }
            userProfile.clearETags()
        }
    }

    /**
     * The interactor holds nothing that needs releasing here.
     */
    fun onDestroy() {
        // NOOP
    }
}
