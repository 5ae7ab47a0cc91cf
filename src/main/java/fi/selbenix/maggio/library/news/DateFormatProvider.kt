package fi.selbenix.maggio.library.news

import java.text.SimpleDateFormat
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Caches one formatter per pattern, always with Locale.US, for the process lifetime.
 */
object DateFormatProvider
{
    private val formatters = LinkedHashMap<String, SimpleDateFormat>()

    fun dateFormat(dateFormatString: String): SimpleDateFormat
    {
        // The map and returned formatters are shared without synchronization, so concurrent
        // callers share one mutable SimpleDateFormat.
        val formatter: SimpleDateFormat =
            formatters[dateFormatString] ?: let {
                val f = SimpleDateFormat(dateFormatString, Locale.US)
                formatters[dateFormatString] = f
                f
            }
        return formatter
    }
}
