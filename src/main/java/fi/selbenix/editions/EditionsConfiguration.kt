/*
 * Carries one setting, maxZoomFactor, which defaults to 1.0f when the constructor omits it.
 */
package fi.selbenix.editions

data class EditionsConfiguration(val maxZoomFactor: Float = 1.0f)
