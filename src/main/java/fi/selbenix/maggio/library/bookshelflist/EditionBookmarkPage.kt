/*
 * Properties payload of a bookmark; Gson fills the page number from page_number.
 */
package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.annotations.SerializedName

data class EditionBookmarkPage(@SerializedName("page_number") val pageNumber: Int)
