/*
 * Holds one process-wide AdViewProviderRegistry, created on first access to this object.
 */
package fi.selbenix.maggio.library.ads

object AdViewProviderRegistryHolder {
    val adViewProviderRegistry: AdViewProviderRegistry = AdViewProviderRegistry()
}
