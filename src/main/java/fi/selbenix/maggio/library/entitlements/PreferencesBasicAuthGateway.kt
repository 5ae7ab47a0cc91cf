package fi.selbenix.maggio.library.entitlements

import android.content.SharedPreferences

/**
 * Returns the basic authorization header stored in shared preferences, or null if the stored
 * value is missing or is not a basic authorization header.
 */
class PreferencesBasicAuthGateway(private val preferences: SharedPreferences) : BasicAuthGateway {

    override val basicAuth: String? get() {
        val token = preferences.getString("fi.selbenix.maggio.library.UserProfile.AUTH", null)
        // A value with any other scheme, such as a bearer token, yields null.
        return if (token?.startsWith("Basic ") == true ) token else null
    }
}
