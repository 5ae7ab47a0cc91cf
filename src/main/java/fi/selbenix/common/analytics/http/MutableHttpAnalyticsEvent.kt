/*
 * Redeclares every HttpAnalyticsEvent property as a var so events can be built or edited in code;
 * the inherited outputMode reads these overriding fields.
 */
package fi.selbenix.common.analytics.http

class MutableHttpAnalyticsEvent : HttpAnalyticsEvent() {
  override var body: String? = null
  override var bodyJson: String? = null
  override var bodyParameters: HashMap<String, String>? = null
  override var method: String? = null
  override var url: String? = null
  override var headers: HashMap<String, String>? = null
  override var requiredPrivacyPolicyConsentKey: String? = null
}
