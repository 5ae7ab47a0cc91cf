package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.Gson

/**
 * Parses a bookshelf list response into ListAPIData using the supplied Gson instance.
 */
class ListAPIParser(
    private val gson: Gson,
) {
    /** Throws an Exception if the [json] couldn't be parsed */
    fun parse(json: String): ListAPIData {
        return gson.fromJson(json, ListAPIData::class.java)
    }
}
