/*
 * Runs a one-time cleanup that deletes the cached issues JSON file and clears the stored issues
 * ETag, recording completion in legacy shared preferences so later calls skip it.
 */
package fi.selbenix.maggio.library

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.model.IssuesEtagStore
import java.io.File

internal class VersionChecks(
    private val context: Context,
    private val issuesEtagStore: IssuesEtagStore,
    private val issuesJsonFile: File
) {

    private val preferences: SharedPreferences = AndroidVersionUtils.legacyPreferences(context)

    fun performClearEtagAndIssuesJsonFor201911039() {
        // The flag is written only after the delete and the ETag reset, so if either throws, the
        // cleanup runs again on the next call.
        if (!didClearEtagAndIssuesJsonFor201911039) {
            issuesJsonFile.delete()
            issuesEtagStore.etag = null
            setDidClearEtagAndIssuesJsonFor201911039()
        }
    }

    private val didClearEtagAndIssuesJsonFor201911039: Boolean
        get() = preferences.getBoolean(KEY_DID_CLEAR_ETAG_AND_ISSUES_JSON_FOR_201911039, false)

    private fun setDidClearEtagAndIssuesJsonFor201911039() {
        // apply writes to disk asynchronously, so the flag may not be persisted if the process
        // dies right after.
        preferences.edit().putBoolean(KEY_DID_CLEAR_ETAG_AND_ISSUES_JSON_FOR_201911039, true).apply()
    }

    companion object {
        @JvmStatic
        fun create(context: Context, issuesEtagStore: IssuesEtagStore, issuesJsonFile: File) = VersionChecks(context, issuesEtagStore, issuesJsonFile)
    }

}
