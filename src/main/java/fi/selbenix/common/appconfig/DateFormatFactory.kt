package fi.selbenix.common.appconfig

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * New date formats for the server's JSON dates on each call, since SimpleDateFormat is not thread
 * safe. Formats without an offset read the time as UTC.
 */
object DateFormatFactory {
    /** For example 2021-03-04T05:06:07+02:00 or 2021-03-04T05:06:07Z. */
    fun booksJsonDateFormat(): DateFormat = utcFormat("yyyy-MM-dd'T'HH:mm:ssXXX")

    /** For example 2021-03-04T05:06:07.890+02:00. */
    fun readingListDateFormat(): DateFormat = utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")

    /** For example 2021-03-04T05:06:07.890Z. */
    fun millisecondsWithZDateFormat(): DateFormat = utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

    /** For example 2021-03-04T05:06:07, in UTC. */
    fun readingListFallbackDateFormat(): DateFormat = utcFormat("yyyy-MM-dd'T'HH:mm:ss")

    /**
     * Locale.US keeps the digits and field parsing the same on devices with other locales.
     */
    private fun utcFormat(pattern: String): DateFormat = SimpleDateFormat(pattern, Locale.US).apply {
        // The time zone matters only for patterns without an offset. With 'Z' quoted, the Z is
        // plain text, so 2021-03-04T05:06:07.890Z is read as UTC only because of this line.
        timeZone = TimeZone.getTimeZone("UTC")
    }
}
