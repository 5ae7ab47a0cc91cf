/*
 * Formats article dates with one of three locale patterns loaded from string resources: a today
 * pattern (24- or 12-hour, set by the constructor flag), a this-year pattern, and a full date
 * pattern. The choice depends on the current device calendar, so the same Date can format
 * differently as days pass. A date at exactly local midnight counts as date-only and never gets
 * the today pattern.
 */
package fi.selbenix.maggio.library.news

import fi.joroistenlehti.R
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DateFormatter(use24Hour: Boolean)
{
    /**
     * The locale and pattern strings are read once at construction, so a later locale change needs
     * a new instance.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    private val todayDateFormat: DateFormat
    private val thisYearDateFormat: DateFormat
    private val dateOnlyFormat: DateFormat

    init {
        val todayTag = if (use24Hour) R.string.ui_date_format_today_24h else R.string.ui_date_format_today_12h
        val todayString = localeContext.getString(todayTag)
        val thisYearString = localeContext.getString(R.string.ui_date_format_this_year)
        val dateOnlyString = localeContext.getString(R.string.ui_date_format_date_only)

        val locale = localeContext.locale

        todayDateFormat = SimpleDateFormat(todayString, locale)
        thisYearDateFormat = SimpleDateFormat(thisYearString, locale)
        dateOnlyFormat = SimpleDateFormat(dateOnlyString, locale)
    }

    private fun dateFormat(date: Date): DateFormat
    {
        return if (isDateOnly(date)) {
            if (isThisYear(date)) thisYearDateFormat else dateOnlyFormat
        }
        else {
            if (isToday(date)) todayDateFormat else if (isThisYear(date)) thisYearDateFormat else dateOnlyFormat
        }
    }

    private fun isDateOnly(date: Date): Boolean
    {
        // Midnight down to the second in the default time zone counts as date-only. For example,
        // 00:00:00.750 counts, but 00:00:01 does not.
        val today = Calendar.getInstance().also { it.setTime(date) }
        val hour = today.get(Calendar.HOUR_OF_DAY)
        val minute = today.get(Calendar.MINUTE)
        val second = today.get(Calendar.SECOND)
        return hour == 0 && minute == 0 && second == 0
    }

    private fun isThisYear(date: Date): Boolean
    {
        val today = Calendar.getInstance()
        val otherDay = Calendar.getInstance().also { it.setTime(date) }
        val thisYear = today.get(Calendar.YEAR)
        val otherYear = otherDay.get(Calendar.YEAR)
        return thisYear == otherYear
    }

    private fun isToday(date: Date): Boolean
    {
        val today = Calendar.getInstance()
        val otherDay = Calendar.getInstance().also { it.setTime(date) }
        val todayDay = today.get(Calendar.DAY_OF_MONTH)
        val todayMonth = today.get(Calendar.MONTH)
        val todayYear = today.get(Calendar.YEAR)
        val otherDayDay = otherDay.get(Calendar.DAY_OF_MONTH)
        val otherDayMonth = otherDay.get(Calendar.MONTH)
        val otherDayYear = otherDay.get(Calendar.YEAR)
        // All three fields must match, so the same day and month in another year is not treated as
        // today.
        return todayDay == otherDayDay && todayMonth == otherDayMonth && todayYear == otherDayYear
    }

    fun getFormattedDate(date: Date?): String?
    {
        // A null date gives null, not an empty string.
        if (date == null) {
            return null
        }

        val dateFormat = dateFormat(date)
        return dateFormat.format(date)
    }
}
