/*
 * Parses and formats timestamps in three fixed patterns through formatters that every caller of
 * this singleton shares. Null or blank input to the two lenient parsers yields null. Malformed
 * text makes the formatter throw ParseException.
 */
package fi.selbenix.common

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormatProvider {

    /**
     * No zone is set here because the offset comes from the parsed text itself.
     */
    private val timeZoneDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)
    /**
     * The quoted Z is matched as a literal, not as an offset, so the GMT setting is what makes
     * these strings read as UTC.
     */
    private val gmtDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    /**
     * Milliseconds are required when parsing and always written. The zone is fixed to UTC so the
     * trailing Z in the output is true.
     */
    private val timestampFormatRFC3339 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * SimpleDateFormat is not thread safe, so public methods on this class must be synchronized.
     */

    @Synchronized
    fun parseWithTimeZone(s: String?): Date? {
        if (s == null) {
            return null
        }
        return timeZoneDateFormat.parse(s)
    }

    @Synchronized
    @Throws(ParseException::class)
    fun parseWithoutTimeZone(dateString: String): Date? {
        if (dateString.isBlank()) {
            return null
        }
        return gmtDateFormat.parse(dateString)
    }

    @Synchronized
    fun formatRFC3339(date: Date): String {
        return timestampFormatRFC3339.format(date.time)
    }

    @Synchronized
    @Throws(ParseException::class)
    fun parseRFC3339(dateString: String): Date? {
        return timestampFormatRFC3339.parse(dateString)
    }
}
