/*
 * Provides one shared function environment whose locale is looked up at use time.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.editions.internal.util.LocaleContextHolder
import java.util.Locale

object DynamicFunctionEnvironment : FunctionEnvironment {
    /**
     * A getter rather than a stored value, so every read reflects the current locale context.
     */
    override val locale: Locale
        get() = LocaleContextHolder.getLocaleContext().locale
}
