/*
 * Stores an issues hash string per feed id in SharedPreferences, keyed by a fixed prefix plus the
 * id. Saving null deletes the entry, and reading a missing entry yields null.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences

class IssuesHashStore(private val sharedPreferences: SharedPreferences) {
    companion object {
        private const val KEY_ISSUES_HASH = "fi.selbenix.maggio.library.UserProfile.KEY_ISSUES_HASH"
    }

    fun saveIssuesHashForFeedId(id: String, issuesHash: String?) {
        if (issuesHash == null) {
            sharedPreferences.edit().remove(KEY_ISSUES_HASH + id).apply()
        } else {
            sharedPreferences.edit().putString(KEY_ISSUES_HASH + id, issuesHash).apply()
        }
    }

    fun issuesHashForFeedId(id: String): String? = sharedPreferences.getString(KEY_ISSUES_HASH + id, null)
}
