/*
 * Starts Kovenant's Android setup. A second resolution of a promise is then logged as a warning
 * with both values.
 */
package fi.selbenix.common

import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.android.startKovenant

object KovenantInitializer {
    fun configureKovenant() {
        startKovenant()
        Kovenant.context {
            multipleCompletion = { current, resolving ->
                Log.warn("Tried resolving with $resolving, but is $current")
            }
        }
    }
}
