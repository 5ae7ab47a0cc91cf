/*
 * Sets up banner ad providers in the shared registry and connects them to privacy consent.
 * Providers are registered first: a RichieAdViewProvider when AdManagerHolder is configured, then
 * each class named in the m_ad_view_providers array, built by reflection. The registry then
 * receives the current consent strings and listens for later changes. With no consent interface,
 * it receives empty strings instead.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.joroistenlehti.R
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.maggio.library.io.model.AppConfig
import java.lang.reflect.Constructor

internal fun configureBannerAdProviders(config: AppConfig?, ppci: PrivacyPolicyConsentInterface?, context: Context) {
    val adProviderConfig = config?.adProviderConfig

    // The providers are registered first, because the registry only passes consent to providers
    // already in its map.
    setupBannerAdProviders(context, adProviderConfig)

    ppci?.let { interfacePPCI ->
        AdViewProviderRegistryHolder.adViewProviderRegistry.apply {
            onPrivacyPolicyChanged(interfacePPCI.iabString, interfacePPCI.usString, interfacePPCI.acceptedKeys)
            interfacePPCI.addListener(this)
        }
    } ?: AdViewProviderRegistryHolder.adViewProviderRegistry.onPrivacyPolicyChanged("", "", listOf())
}

private fun createAdProviders(adProviderClasses: Array<String>, adProviderConfig: String?): List<AdViewProvider> {
    val adProviders = mutableListOf<AdViewProvider>()
    for (className in adProviderClasses) {
        try {
            val adProviderClass = Class.forName(className)
            // Each listed class needs a public constructor taking one String, and every provider
            // gets the same adProviderConfig, which may be null.
            val adProviderConstructor: Constructor<*> = adProviderClass.getConstructor(String::class.java)
            adProviders.add(adProviderConstructor.newInstance(adProviderConfig) as AdViewProvider)
        } catch (ex: Exception) {
            Log.error(ex)
        }
    }

    return adProviders
}

internal fun setupBannerAdProviders(context: Context, adProviderConfig: String?) {
    val adViewProviderRegistry = AdViewProviderRegistryHolder.adViewProviderRegistry

    if (AdManagerHolder.isConfigured()) {
        val provider = RichieAdViewProvider(AdManagerHolder.adManager())
        // This is registered before the resource list, so a reflected provider whose id is also
        // "richie" is dropped by the registry's duplicate check.
        adViewProviderRegistry.registerAdProvider("richie", provider)
    }

    val adProviderClasses = context.resources.getStringArray(R.array.m_ad_view_providers)
    val adProviders = createAdProviders(adProviderClasses, adProviderConfig)
    for (provider in adProviders) {
        adViewProviderRegistry.registerAdProvider(provider.id, provider)
    }
}
