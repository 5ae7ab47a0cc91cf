/*
 * Holds one saved page of an issue, which Gson reads from JSON by its snake_case keys; a missing
 * thumbnail leaves thumbnailUrl null.
 */
package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName
import java.net.URL

data class Bookmark(
    @SerializedName("description")
    val description: String,

    @SerializedName("issue_uuid")
    val issueUuid: String,

    @SerializedName("page_number")
    val pageNumber: Int,

    @SerializedName("thumbnail_url")
    val thumbnailUrl: URL?
) {
    // A bookmark is identified by its issue and page alone
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is Bookmark) {
            return false
        }
        return issueUuid == other.issueUuid && pageNumber == other.pageNumber
    }

    override fun hashCode(): Int {
        // Uses only the fields that equals compares, so equal bookmarks hash alike; page 3 gives
        // 31 times the issue hash plus 3.
        return 31 * issueUuid.hashCode() + pageNumber
    }
}
