/*
 * Reads JSON values: a string field that must have content, and an array filtered down to one
 * element type.
 */
package fi.selbenix.common.extensions

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.nonEmptyString(key: String): String? {
    // A missing key, an empty string and an all-whitespace value all return null.
    return optString(key, "").takeUnless { it.isBlank() }
}

inline fun <reified T : Any> JSONArray.toList(): List<T> {
    val result = mutableListOf<T>()
    val array = this
    for (i in 0 until length()) {
        val item = array[i]
        // Elements of any other type, such as JSONObject.NULL, are skipped, so the list can be
        // shorter than the array.
        if (item is T) {
            result += item
        }
    }
    return result
}
