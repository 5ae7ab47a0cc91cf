/*
 * Forwards privacy-consent changes to library analytics as a single opt-out attribute.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.maggio.library.event.LibraryAnalytics

class MaggioStandaloneAppAnalyticsConsentListener : PrivacyPolicyConsentListener {
    override fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>) {
        // An empty accepted-key list counts as opt-out; the iabString and usString arguments are
        // ignored.
        LibraryAnalytics.addExternalAttributes(mapOf("CCPAOptOut" to acceptedKeys.isEmpty()))
    }
}
