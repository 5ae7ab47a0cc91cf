/*
 * Gson-mapped config for the list service: its base URL, read from base_url, and a
 * string-to-string map of list ids, read from list_ids.
 */
package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.annotations.SerializedName

data class BookshelfListConfig(@SerializedName("base_url") val baseUrl: String, @SerializedName("list_ids") val listIds: Map<String, String>)
