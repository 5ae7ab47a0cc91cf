/*
 * Gson-mapped entry of a saved list; mapToItem reads only id.
 */
package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.annotations.SerializedName

data class SavedItem(
    @SerializedName("id") val id: String,
    @SerializedName("addedAt") val addedAt: String,
)
