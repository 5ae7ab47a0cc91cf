package fi.selbenix.maggio.library.model

import fi.selbenix.common.extensions.ifNotNullOrBlank
import org.json.JSONObject

/**
 * Configuration for CMP (Consent Management Platform) settings
 */
data class CmpConfig(
    val provider: String,
    val uiConfig: PrivacyPolicyChangeConsentUIConfig,
    val providerConfig: String // JSON config for the specific CMP provider
) {
    companion object {
        /**
         * Parse CMP configuration from JSON
         */
        fun fromConfig(config: String?): CmpConfig? {
            // A null config means no consent UI is configured.
            if (config == null) return null

            return try {
                val json = JSONObject(config)
                // The first key of the object names the provider
                val keys = json.keys()
                if (!keys.hasNext()) return null
                val providerKey = keys.next()
                if (providerKey.isNullOrBlank()) return null
                val providerJson = json.getJSONObject(providerKey)

                // Convert value to JSON string for providerConfig
                val providerConfig = providerJson.toString()

                // Both titles are required; a missing or blank one rejects the whole config.
                val title = providerJson.optString("title").ifNotNullOrBlank() ?: return null
                val changeButtonTitle = providerJson.optString("change_button_title").ifNotNullOrBlank() ?: return null

                CmpConfig(
                    provider = providerKey,
                    uiConfig = PrivacyPolicyChangeConsentUIConfig(
                        title = title,
                        changeButtonTitle = changeButtonTitle
                    ),
                    providerConfig = providerConfig
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
