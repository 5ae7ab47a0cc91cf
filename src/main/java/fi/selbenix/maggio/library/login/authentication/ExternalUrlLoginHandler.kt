/*
 * Turns a VIEW intent whose URI carries a token, or a username and password, into a new login. It
 * logs the current user out, stores the new authorization and optional display name on the user
 * profile, and then refreshes entitlements. The outcome reaches the caller only through the
 * callback, either straight from the worker provider's refresh or through the two listener methods
 * when the dist provider is used.
 */
package fi.selbenix.maggio.library.login.authentication

import android.content.Context
import android.content.Intent
import fi.selbenix.common.networking.encodeBasicAuthorization
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder
import fi.selbenix.maggio.library.ui.LogOutInteractor

/*
 * Handles logins passed in via VIEW intents that carry a token or user credentials.
 */
internal class ExternalUrlLoginHandler(context: Context, private val userProfile: UserProfile,
                                       private val onEntitlementsProcessedCallback: (success: Boolean) -> Unit) : IssueAccessInformationProvider.Listener {

    /**
     * Read from the holder on every access, so a provider installed after construction is still
     * seen.
     */
    private val distEntitlementsProvider: DistEntitlementsProvider?
        get() = DistEntitlementsProviderHolder.distEntitlementsProvider

    private val entitlementsWorkerProvider: EntitlementsWorkerEntitlementsProvider?
        get() = EntitlementsWorkerEntitlementsProviderHolder.nullableEntitlementsWorkerEntitlementsProvider()

    private val logOutInteractor = LogOutInteractor(context)

    fun checkLoginIntent(intent: Intent): Boolean {

        if (Intent.ACTION_VIEW == intent.action) {
            val uri = intent.data

            // With neither provider present, the intent is rejected without touching the current
            // session.
            if (distEntitlementsProvider != null || entitlementsWorkerProvider != null) {
                if (uri != null) {
                    val token = uri.getQueryParameter("token")

                    // A token takes precedence, and username and password are only read when no
                    // token is present.
                    if (token != null) {
                        // The profile is changed only inside the logOut completion block, so new
                        // credentials never mix with the old session. True is returned at once,
                        // before that block runs.
                        logOutInteractor.logOut {
                            val displayName = uri.getQueryParameter("displayname")

                            // The display name is optional, and the existing user name is kept
                            // when it is absent.
                            if (displayName != null)
                                userProfile.userName = displayName

                            userProfile.setTokenAuthorization(token)
                            refreshEntitlements()
                        }
                        return true
                    } else {
                        val username = uri.getQueryParameter("username")
                        val password = uri.getQueryParameter("password")

                        // Both values are required, so a username without a password falls through
                        // and returns false.
                        if (username != null && password != null) {
                            logOutInteractor.logOut {
                                userProfile.setBasicAuthorization(encodeBasicAuthorization(username, password))
                                refreshEntitlements()
                            }
                            return true
                        }
                    }
                }
            }
        }

        return false
    }

    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        onEntitlementsProcessedCallback(true)
    }

    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Exception) {
        onEntitlementsProcessedCallback(false)
    }

    /**
     * Prefers the worker provider. The dist provider, with its listener-based reporting, is used
     * only when no worker provider is installed.
     */
    internal fun refreshEntitlements() {
        val wp = entitlementsWorkerProvider
        if (wp != null) {
            wp.refreshEntitlements { onEntitlementsProcessedCallback(true) }
        } else {
            // Registering this handler routes the refresh outcome into the two listener overrides
            // above, which map it to true or false.
            distEntitlementsProvider?.addAccessInformationUpdatesListener(this)
            distEntitlementsProvider?.refreshEntitlementsIgnoringExpiry()
        }
    }
}
