package fi.selbenix.common.interfaces

/**
 * Gives the current analytics attributes by key, e.g. for filling URL placeholders.
 */
interface AnalyticsContextProvider {
    /**
     * By the Kotlin types, neither the map nor its values are null.
     */
    fun analyticsContext(): Map<String, Any>
}
