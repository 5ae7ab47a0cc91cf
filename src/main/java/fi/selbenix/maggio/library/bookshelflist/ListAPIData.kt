package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.annotations.SerializedName

/**
 * This is the data type parsed from the API.
 *
 * It wraps [Lists], which is found under the "data" key.
 */
data class ListAPIData(
    @SerializedName("data")
    val lists: Lists
)
