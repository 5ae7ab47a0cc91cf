/*
 * Describes one HTTP request template read by Gson: method, url, headers, a required consent key
 * and up to three body forms. outputMode chooses which body form applies, and
 * MutableHttpAnalyticsEvent redeclares the fields as vars, so the getter reads whatever values
 * were set.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName

open class HttpAnalyticsEvent {

  open val body: String? = null

  @SerializedName("body_json")
  open val bodyJson: String? = null

  @SerializedName("body_parameters")
  open val bodyParameters: HashMap<String, String>? = null

  open val method: String? = null

  open val url: String? = null

  open val headers: HashMap<String, String>? = null

  @SerializedName("required_privacy_policy_consent_key")
  open val requiredPrivacyPolicyConsentKey: String? = null

  val outputMode: OutputMode
    get() {
        // Priority is body, then bodyJson, then bodyParameters; e.g. with both body and bodyJson
        // set the result is TEXT, and with none set it also falls back to TEXT.
        return when {
          body != null -> {
            OutputMode.TEXT
          }
          bodyJson != null -> {
            OutputMode.JSON
          }
          bodyParameters != null -> {
            OutputMode.FORM
          }
          else -> {
            OutputMode.TEXT
          }
        }
    }

  /**
   * Leaves out body, bodyJson and the required consent key.
   */
  override fun toString(): String {
    return "HttpAnalyticsEvent{" +
        "bodyParameters=" + bodyParameters +
        ", method='" + method + '\'' +
        ", url='" + url + '\'' +
        ", headers=" + headers +
        '}'
  }

  enum class OutputMode {
    TEXT,
    JSON,
    FORM
  }
}
