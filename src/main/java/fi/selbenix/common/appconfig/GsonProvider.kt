/*
 * Builds one shared Gson on first request that reads Date, Guid and URL values through this
 * package's parsers.
 */
package fi.selbenix.common.appconfig

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import fi.selbenix.common.Guid
import java.net.URL
import java.util.Date

object GsonProvider {

    /**
     * By default, lazy initializes under a lock, so concurrent first callers share one instance.
     */
    private val gson: Gson by lazy {
        val builder = GsonBuilder()

        builder.registerTypeAdapter(Date::class.java, DateParser())
        builder.registerTypeAdapter(Guid::class.java, GuidParser())
        builder.registerTypeAdapter(URL::class.java, UrlParser())
        builder.create()
    }

    fun getDefaultGson(): Gson = gson
}
