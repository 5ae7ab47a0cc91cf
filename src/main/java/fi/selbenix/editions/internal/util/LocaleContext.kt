package fi.selbenix.editions.internal.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import fi.selbenix.common.Log
import java.util.Locale

/**
 * A wrapper for using a configured [Context].
 */
@SuppressLint("AppBundleLocaleChanges")
class LocaleContext(context: Context, requestedAppLocale: Locale?) {
	/**
	 * Returns the context that has been configured.
	 */
	private val context: Context

	/** The locale that was given in the constructor or default fallback one. */
	val locale: Locale

	/**
	 * Constructor.
	 * @param context The context to be wrapped.
	 * @param requestedAppLocale Used to configure the wrapped [Context].
	 */
	init {
		// Only a given locale produces a reconfigured context. Resources are then resolved for
		// that locale.
		if (requestedAppLocale != null) {
			val config = Configuration()
			config.setLocale(requestedAppLocale)
			this.context = context.createConfigurationContext(config)
			// Without a requested locale, this stays Locale.ROOT, not the device locale. Strings
			// still come from the unmodified context, though.
			locale = requestedAppLocale
		} else {
			Log.debug("Operating system too old or no locale given, using Context that was used for configuration.")
			this.context = context
			locale = Locale.ROOT
		}
	}

	/**
	 * Strings resolve through the wrapped context, so they follow the requested locale when one
	 * was given.
	 */
	fun getString(resId: Int): String {
		return context.getString(resId)
	}

	/**
	 * @see Context.getString
	 */
	fun getString(resId: Int, vararg formatArgs: Any?): String {
		return context.getString(resId, *formatArgs)
	}

	/**
	 * These resources also come from the configured context.
	 */
	val resources: Resources
		get() = context.resources
}
