/*
 * Binds one template parameter to one of two configured JSON values, chosen by whether a
 * privacy-policy consent key is granted; fromConfig builds it from a config object, and
 * injectIntoContext writes the chosen value into a context map.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

internal class BoundParameterConsent(
    val name: String,
    val consentKey: String,
    val valueIfConsent: JsonElement,
    val valueIfNoConsent: JsonElement,
) : BoundParameter {

  /**
   * Always overwrites any existing entry under name, so the last call for a given name wins.
   */
  override fun injectIntoContext(context: MutableMap<String, Any?>, privacyPolicyConsent: PrivacyPolicyConsentInterface) {
    if (privacyPolicyConsent.hasPrivacyConsentForKey(consentKey)) {
      context[name] = valueIfConsent
    } else {
      context[name] = valueIfNoConsent
    }
  }

  companion object {
    /**
     * Returns null when parameter, value, consent_key or either branch value is missing; a present
     * field of the wrong JSON type is not turned into null.
     */
    fun fromConfig(jsonObject: JsonObject): BoundParameterConsent? {
      val parameter = jsonObject["parameter"]?.asString ?: return null
      val value = jsonObject["value"]?.asJsonObject ?: return null
      val consentKey = value["consent_key"]?.asString ?: return null
      val ifConsentGiven = value["if_consent_given"] ?: return null
      val ifConsentNotGiven = value["if_consent_not_given"] ?: return null
      return BoundParameterConsent(parameter, consentKey, ifConsentGiven, ifConsentNotGiven)
    }
  }

}
