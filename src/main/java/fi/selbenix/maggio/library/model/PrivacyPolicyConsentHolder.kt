/*
 * Process-wide slot for the active consent object; starts null until setup assigns it.
 */
package fi.selbenix.maggio.library.model

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

internal object PrivacyPolicyConsentHolder {
  var privacyPolicyConsent: PrivacyPolicyConsentInterface? = null
}
