package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener

/**
 * Keeps one provider per id. The first registration wins, and later ones with the same id are
 * logged and dropped.
 */
class AdViewProviderRegistry : PrivacyPolicyConsentListener {
    private val registeredAdProviders = mutableMapOf<String, AdViewProvider>()

    /**
     * Consent reaches only providers registered at the moment of the call. The accepted keys are
     * not forwarded.
     */
    override fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>) {
        registeredAdProviders.values.forEach {
            it.iabConsentString = iabString
            it.usPrivacyConsentString = usString
        }
    }


    /**
     * Registers an AdViewProvider with a given name.
     *
     * @param id: Name of the ad provider.
     * @param provider: Actual AdViewProvider.
     */
    fun registerAdProvider(id: String, provider: AdViewProvider) {
        if (registeredAdProviders.containsKey(id)) {
            Log.warn("Ad provider already registered: $id")
            return
        }

        registeredAdProviders[id] = provider
    }

    /**
     * Replaces every AdViewProvider's context with a given one.
     *
     * @param context: The new context.
     */
    fun updateContext(context: Context?) {
        for (adProvider in registeredAdProviders.values) {
            adProvider.context = context
        }
    }

    /**
     * Creates an [AdViewContainer] to display an ad.
     *
     * @param adProvider: Name of the AdViewProvider to use.
     * @param adData: Ad data, passed on to the AdViewProvider.
     * @param width: Width of the view.
     * @param height: Height of the view.
     *
     * @return An [AdViewContainer], if the register contains the selected [AdViewProvider],
     *         null otherwise.
     */
    fun createAdView(adProvider: String, adData: String, width: Int, height: Int): AdViewContainer? {
        // An unknown provider name yields null instead of an error.
        val provider = registeredAdProviders[adProvider] ?: return null

        return provider.createAdView(adData, width, height)
    }
}
