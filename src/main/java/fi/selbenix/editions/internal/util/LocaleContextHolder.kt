package fi.selbenix.editions.internal.util

import android.annotation.SuppressLint
import android.content.Context
import java.util.Locale

/**
 * Holds the [LocaleContext] configured at start-up. Callers reach it as
 * `LocaleContextHolder.localeContext`, `LocaleContextHolder.getLocaleContext()` and
 * `LocaleContextHolder.INSTANCE.localeContext` (Kotlin), or `LocaleContextHolder.INSTANCE.getLocaleContext()` (Java).
 */
@SuppressLint("StaticFieldLeak")
object LocaleContextHolder {
    /**
     * Null until configure runs. The field is not volatile, so configure should run before other
     * threads read it.
     */
    private var localeContextInstance: LocaleContext? = null

    /** The same object, for callers that name the singleton explicitly. */
    val INSTANCE: LocaleContextHolder
        get() = this

    val localeContext: LocaleContext
        /**
         * JvmName keeps this getter from clashing on the JVM with getLocaleContext(). Both throw
         * until configure has been called.
         */
        @JvmName("localeContext") get() = getLocaleContext()

    /**
     * Throws until configure has been called.
     */
    fun getLocaleContext(): LocaleContext {
        return localeContextInstance ?: throw IllegalStateException("Class not configured")
    }

    /**
     * Each call replaces the previous context.
     */
    fun configure(context: Context, locale: Locale?) {
        localeContextInstance = LocaleContext(context, locale)
    }
}
