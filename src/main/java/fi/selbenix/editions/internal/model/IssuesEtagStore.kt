/*
 * Persists ETag strings in the given SharedPreferences: one global value under a fixed key, and
 * per-feed values under that key with the feed id appended. Assigning or saving null removes the
 * entry, so later reads return null.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences

class IssuesEtagStore(private val sharedPreferences: SharedPreferences) {
    companion object {
        private const val KEY_ISSUES_ETAG = "fi.selbenix.maggio.library.UserProfile.KEY_ISSUES_ETAG"
    }

    var etag: String?
        get() {
            return sharedPreferences.getString(KEY_ISSUES_ETAG, null)
        }
        set(etag) {
            if (etag == null) {
                sharedPreferences.edit().remove(KEY_ISSUES_ETAG).apply()
            } else {
                sharedPreferences.edit().putString(KEY_ISSUES_ETAG, etag).apply()
            }
        }

    /**
     * Writes use apply(), so the change is visible in memory at once while the disk write happens
     * in the background.
     */
    fun saveEtagForFeedId(id: String, etag: String?) {
        if (etag == null) {
            sharedPreferences.edit().remove(KEY_ISSUES_ETAG + id).apply()
        } else {
            sharedPreferences.edit().putString(KEY_ISSUES_ETAG + id, etag).apply()
        }
    }

    fun etagForFeedId(id: String): String? = sharedPreferences.getString(KEY_ISSUES_ETAG + id, null)
}
