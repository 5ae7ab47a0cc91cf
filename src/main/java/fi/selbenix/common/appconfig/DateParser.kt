/*
 * Turns JSON strings into Date values for Gson. It tries a list of date formats in order and
 * returns the first successful parse.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.common.Log
import fi.selbenix.common.tryCatch
import java.lang.reflect.Type
import java.text.DateFormat
import java.util.Date

class DateParser(val formats: List<DateFormat> = listOf(DateFormatFactory.booksJsonDateFormat(), DateFormatFactory.readingListDateFormat(), DateFormatFactory.millisecondsWithZDateFormat(), DateFormatFactory.readingListFallbackDateFormat())) : JsonDeserializer<Date> {

    @Throws(Exception::class)
    override fun deserialize(element: JsonElement?, type: Type?, context: JsonDeserializationContext?): Date {
        val value = element?.asString ?: throw Exception("could not get date")
        // Formats are tried in list order and the first non-null parse wins, so a string that two
        // formats accept takes the earlier format's reading. Any index above 0 counts as a
        // fallback and is logged.
        for (format in formats.withIndex()) {
            val parsedDate = tryCatch(false) {
                format.value.parse(value)
            }

            if (null != parsedDate) {
                if (format.index > 0) {
                    Log.warn { "Fallback formatter used! Formatter index: ${format.index}" }
                }

                return parsedDate
            }
        }

        // Reached when formats is empty or when every format fails. The message carries the raw
        // string.
        throw Exception("Could not parse date string: $value")
    }
}
