/*
 * Carries one flag telling whether on-demand is enabled.
 */
package fi.selbenix.maggio.library.news

data class OnDemandConfig(
    val isEnabled: Boolean
)
