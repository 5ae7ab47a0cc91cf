/*
 * Compares dates by calendar year, month and day in the default time zone, ignoring the time of
 * day.
 */
package fi.selbenix.maggio.library.n3k.functions

import java.util.Calendar
import java.util.Date

fun areSameDay(d1: Date, d2: Date): Boolean {
    var cal1 = Calendar.getInstance()
    var cal2 = Calendar.getInstance()
    cal1.time = d1
    cal2.time = d2

    // So 23:59 on one day and 00:01 on the next are different days.
    return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
        cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
        cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)
}

fun isToday(d1: Date): Boolean {
    val now = Calendar.getInstance().time
    return areSameDay(d1, now)
}
