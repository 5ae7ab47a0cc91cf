/*
 * Receives the IAB string, US privacy string and accepted keys together.
 */
package fi.selbenix.common.privacypolicy

interface PrivacyPolicyConsentListener {
    fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>)
}
