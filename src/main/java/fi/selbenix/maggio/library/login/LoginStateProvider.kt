/*
 * Turns entitlement-provider update callbacks into login-state events by comparing the gateway's
 * current token with the last token seen. The provider registration happens at construction, and
 * each update picks LOGGED_IN, LOGGED_OUT or ENTITLEMENTS_CHANGED for the listeners. previousToken
 * is the only state and changes only when an event is sent.
 */
package fi.selbenix.maggio.library.login

import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.JWT
import fi.selbenix.maggio.library.entitlements.UserTokenGateway
import java.util.Arrays

class LoginStateProvider : IssueAccessInformationProvider.Listener {
    /**
     * A LinkedHashSet notifies listeners in the order they were added and keeps a duplicate add
     * from causing a second call.
     */
    private val loginStateListeners: MutableSet<Listener> = LinkedHashSet()
    /**
     * Seeded at construction, so a user who is already logged in gets no LOGGED_IN event on the
     * first update.
     */
    private var previousToken: String? = currentToken

    init {
        // Without a provider, no updates arrive and listeners are never notified.
        val provider = EntitlementsWorkerEntitlementsProviderHolder.nullableEntitlementsWorkerEntitlementsProvider()
        provider?.addAccessInformationUpdatesListener(this)
    }

    val currentToken: String?
        get() = UserTokenGateway.token

    interface Listener {
        fun onUserLoggedInStatusChanged(currentState: LoginState)
    }

    private fun notifyListeners(state: LoginState) {
        for (listener in loginStateListeners) {
            listener.onUserLoggedInStatusChanged(state)
        }
    }

    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        val currentAuthtoken = currentToken
        val previousAuthToken = previousToken

        // A change from no token to a token means login, and the reverse means logout. Both null
        // sends nothing.
        if (currentAuthtoken == null && previousAuthToken != null) {
            previousToken = null
            notifyListeners(LoginState.LOGGED_OUT)
        } else if (currentAuthtoken != null && previousAuthToken == null) {
            previousToken = currentAuthtoken
            notifyListeners(LoginState.LOGGED_IN)
        } else if (currentAuthtoken != null && previousAuthToken != null) {
            // A new token whose entitlements match element by element sends nothing and leaves
            // previousToken at the older token.
            val jwtAccess = JWT(currentAuthtoken)
            val jwtPreviousAccess = JWT(previousAuthToken)
            if (!Arrays.equals(jwtAccess.entitlements, jwtPreviousAccess.entitlements)) {
                // Entitlements of a currently logged in user changed.
                previousToken = currentAuthtoken
                notifyListeners(LoginState.ENTITLEMENTS_CHANGED)
            }
        }
    }

    /**
     * Failures leave the state and the listeners untouched.
     */
    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Exception) {
    }

    enum class LoginState {
        LOGGED_IN,
        LOGGED_OUT,
        ENTITLEMENTS_CHANGED,
    }

    fun addLoginStateListener(listener: Listener) {
        loginStateListeners.add(listener)
    }

    fun removeLoginStateListener(listener: Listener) {
        loginStateListeners.remove(listener)
    }
}
