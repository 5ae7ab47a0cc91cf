package fi.selbenix.common.analytics.http

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

/**
 * A template parameter of the HTTP analytics configuration whose value depends on the user's
 * state, such as consent; it puts its value into the rendering context.
 */
interface BoundParameter {
    /**
     * Adds its entry to context, with a value that may depend on the given consent.
     */
    fun injectIntoContext(context: MutableMap<String, Any?>, privacyPolicyConsent: PrivacyPolicyConsentInterface)
}
