/*
 * Persists a single PublisherData in SharedPreferences as Gson JSON, decoding it on each read.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences
import com.google.gson.Gson

class PublisherDataStore(private val sharedPreferences: SharedPreferences) {

    companion object {
        private const val KEY_PUBLISHER_DATA = "fi.selbenix.maggio.library.UserProfile.publisherData"
    }

    var publisherData: PublisherData?
        get() {
            // A missing key returns null before Gson is called.
            val json = sharedPreferences.getString(KEY_PUBLISHER_DATA, null) ?: return null
            return Gson().fromJson(json, PublisherData::class.java)
        }
        set(value) {
            // Setting null stores the JSON text null rather than removing the key, and the getter
            // decodes that back to null.
            val json = Gson().toJson(value)
            sharedPreferences.edit().putString(KEY_PUBLISHER_DATA, json).apply()
        }
}
