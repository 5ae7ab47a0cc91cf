/*
 * Gson model of one bookmarked item: its id, when it was added, and its page, which is read from
 * the JSON properties object.
 */
package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.annotations.SerializedName

import java.util.Date

data class EditionBookmark(
    @SerializedName("id") val id: String,
    @SerializedName("addedAt") val addedAt: Date,
    @SerializedName("properties") val page: EditionBookmarkPage,
)
