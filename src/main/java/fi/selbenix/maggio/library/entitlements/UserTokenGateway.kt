package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile

/**
 * Token gateway backed by the user profile. The returned token is the profile's authorization
 * with the "MaggioBearer " prefix removed.
 */
object UserTokenGateway : TokenGateway {
    private var userProfile: UserProfile? = null

    /**
     * Removes every occurrence of the prefix, not only a leading one; null when unconfigured or
     * unauthorized.
     */
    override fun getToken(): String? =
        userProfile?.authorization?.replace("MaggioBearer ", "")

    fun configure(userProfile: UserProfile) {
        this.userProfile = userProfile
    }

    override fun setToken(token: String?) {
        userProfile?.setTokenAuthorization(token)
    }
}
