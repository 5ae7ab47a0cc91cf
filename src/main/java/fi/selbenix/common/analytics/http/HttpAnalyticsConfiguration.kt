/*
 * Analytics configuration filled by Gson with bound parameters, consent-key attribute lists and a
 * map of event arrays; any field absent from the JSON stays null, and the helper methods treat
 * null as empty.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName

class HttpAnalyticsConfiguration {

  @SerializedName("bound_parameters")
  var boundParameters: Array<BoundParameter>? = null

  @SerializedName("attributes_requiring_privacy_policy_consent_keys")
  var attributesRequiringPrivacyPolicyConsentKeys: Array<ConsentKeyAttributes>? = null;

  var events: HashMap<String, Array<HttpAnalyticsEvent>>? = null

  fun getConsentKeys() = attributesRequiringPrivacyPolicyConsentKeys?.map { it.key } ?: emptyList()

  fun attributesForConsentKey(key: String): List<String> = getConsentKeysMap()[key] ?: emptyList()

  private fun getConsentKeysMap(): Map<String, List<String>> {
    // If the same key appears twice, toMap keeps the later entry, e.g. ("a",[x]) then ("a",[y])
    // gives a→[y].
    return attributesRequiringPrivacyPolicyConsentKeys?.map { Pair(it.key, it.attributes) }?.toMap() ?: emptyMap()
  }

}
