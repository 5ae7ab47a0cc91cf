/*
 * Copies a stored external user id and username from legacy shared preferences into
 * LibraryAnalytics external attributes. Each value is added when it is non-empty and removed
 * otherwise. start keeps the preferences and registers a listener that syncs again whenever either
 * key changes. It then syncs once at once, so values stored before start are reported too.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.event.LibraryAnalytics

object ExternalUserIdAndUsernameAnalytics {
    private var preferences: SharedPreferences? = null
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; without
     * this strong reference the listener could be collected and stop firing.
     */
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    fun start(context: Context) {
        preferences = AndroidVersionUtils.legacyPreferences(context)
        preferences?.registerOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
                if (key == USER_PROFILE_KEY || key == USER_PROFILE_USERNAME) {
                    updateExternalUserIdInAnalytics()
                }
            }.also { listener = it },
        )
        updateExternalUserIdInAnalytics()
    }

    private fun updateExternalUserIdInAnalytics() {
        val externalUserId: String? = preferences?.getString(USER_PROFILE_KEY, null)
        val username: String? = preferences?.getString(USER_PROFILE_USERNAME, null)
        // isNullOrEmpty treats a stored empty string like a missing key, so the attribute is
        // removed rather than set to an empty value.
        if (externalUserId.isNullOrEmpty()) {
            LibraryAnalytics.removeExternalAttribute("PublisherExternalUserId")
        } else {
            LibraryAnalytics.addExternalAttributes(mapOf("PublisherExternalUserId" to externalUserId))
        }

        if (username.isNullOrEmpty()) {
            LibraryAnalytics.removeExternalAttribute("Username")
        } else {
            LibraryAnalytics.addExternalAttributes(mapOf("Username" to username))
        }
    }

    private const val USER_PROFILE_KEY: String = "fi.selbenix.maggio.library.UserProfile.externalUserId"
    private const val USER_PROFILE_USERNAME: String = "fi.selbenix.maggio.library.UserProfile.USERNAME"
}
