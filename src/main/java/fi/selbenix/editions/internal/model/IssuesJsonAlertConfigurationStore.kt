/*
 * Keeps one AlertConfiguration in SharedPreferences as a Gson JSON string, decoded on each read
 * and encoded on each write.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences
import com.google.gson.Gson

class IssuesJsonAlertConfigurationStore(private val sharedPreferences: SharedPreferences) {

    companion object {
        private const val KEY_ISSUES_ALERT_CONFIGURATION = "lastIssuesJsonAlertKey"
    }

    var alertConfiguration: AlertConfiguration?
        get() {
            val json = sharedPreferences.getString(KEY_ISSUES_ALERT_CONFIGURATION, null)

            return json?.let {
                Gson().fromJson(json, AlertConfiguration::class.java)
            }
        }
        set(value) {
            // Null is not removed: Gson writes it as the JSON text null, and reading that back
            // yields null.
            sharedPreferences.edit().putString(KEY_ISSUES_ALERT_CONFIGURATION, Gson().toJson(value)).apply()
        }
}
