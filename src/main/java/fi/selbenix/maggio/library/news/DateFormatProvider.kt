package fi.selbenix.maggio.library.news

import java.text.SimpleDateFormat
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Caches one formatter per pattern and thread (SimpleDateFormat is not thread safe), always with
 * Locale.US, for the thread's lifetime.
 */
object DateFormatProvider
{
    private val formatters = ThreadLocal.withInitial { LinkedHashMap<String, SimpleDateFormat>() }

    fun dateFormat(dateFormatString: String): SimpleDateFormat
    {
        val formatter: SimpleDateFormat =
            formatters.get()[dateFormatString] ?: let {
                val f = SimpleDateFormat(dateFormatString, Locale.US)
                formatters.get()[dateFormatString] = f
                f
            }
        return formatter
    }
}
