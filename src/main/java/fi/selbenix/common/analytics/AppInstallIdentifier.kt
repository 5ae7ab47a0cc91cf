/*
 * The id getter reads the stored id; on the first read it saves a random UUID string, and later
 * reads return that value.
 */
package fi.selbenix.common.analytics

import android.content.SharedPreferences

import java.util.UUID

class AppInstallIdentifier(private val prefs: SharedPreferences) {
    val id: String
        get() {
            var id: String? = prefs.getString(KEY, null)

            if (id == null) {
                id = UUID.randomUUID().toString()
                // apply writes to disk in the background, but the preferences object already
                // returns the new value to the next read.
                prefs.edit().putString(KEY, id).apply()
            }

            return id
        }

    companion object {
        var provider: AppInstallIdentifier? = null

        private const val KEY: String = "app_install_id"
    }
}
