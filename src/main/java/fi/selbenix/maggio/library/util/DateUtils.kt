/*
 * Converts counts of days or seconds into milliseconds, using Long arithmetic.
 */
package fi.selbenix.maggio.library.util

fun days(count: Long): Long {
    return 1000 * 60 * 60 * 24 * count
}

fun seconds(count: Long): Long {
    return 1000 * count
}
