/*
 * Splits a URL's query into key and value pairs in their original order and converts the URL to an
 * Android Uri.
 */
package fi.selbenix.common.extensions

import android.net.Uri

import fi.selbenix.common.Log

import java.net.URL

fun URL.queryParams(): List<QueryKeyValuePair> {
    val result = mutableListOf<QueryKeyValuePair>()

    val q = query

    if (q.isNullOrBlank()) {
        return result
    }

    // Keys and values are kept as written, with no URL decoding.
    q.split("&")
            .forEach {
                val component = it.split("=")
                // "a=b=c" gives three parts, so a warning is logged and the pair is dropped; "a"
                // gives value null and "a=" gives "".
                if (component.size > 2) {
                    Log.warn("Unsupported component size: ${component.size} ($it)")
                } else {
                    result += QueryKeyValuePair(component[0], component.getOrNull(1))
                }
            }

    return result
}

fun URL.androidUri() : Uri {
    return Uri.parse(this.toString())
}
