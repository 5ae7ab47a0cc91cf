/*
 * Gson-mapped response holding three nullable lists; mapToItem picks one by list id and turns its
 * ids into ListAPIItem values.
 */
package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.annotations.SerializedName

data class Lists(
    @SerializedName("saved-articles") val savedArticles: List<SavedItem>?,
    @SerializedName("topics") val savedTopics: List<SavedItem>?,
    @SerializedName("editions-bookmarks") val editionsBookmarks: List<EditionBookmark>?
) {
    fun mapToItem(listId: String): List<ListAPIItem> {
        // A null list or unknown id gives an empty result; for example, "topics" with null
        // savedTopics returns an empty list.
        return when (listId) {
            "saved-articles" -> savedArticles?.map { ListAPIItem(it.id) } ?: listOf()
            "topics" -> savedTopics?.map { ListAPIItem(it.id) } ?: listOf()
            "editions-bookmarks" -> editionsBookmarks?.map { ListAPIItem(it.id) } ?: listOf()
            else -> listOf()
        }
    }
}
