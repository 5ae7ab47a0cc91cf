/*
 * Stores Dates in preferences as epoch milliseconds.
 */
package fi.selbenix.common

import android.content.SharedPreferences
import java.util.Date

fun SharedPreferences.getDate(key: String): Date? {
    val long = getLong(key, 0)
    // A missing key reads as 0, so absent, zero and negative times all return null.
    return if (long > 0) {
        Date(long)
    } else null
}

fun SharedPreferences.Editor.putDate(key: String, date: Date): SharedPreferences.Editor {
    return putLong(key, date.time)
}
