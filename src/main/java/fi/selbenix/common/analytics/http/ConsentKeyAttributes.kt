/*
 * Gson-mapped pairing of one privacy-policy consent key with the attribute names that require it.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName

data class ConsentKeyAttributes(
  @SerializedName("required_privacy_policy_consent_key")
  val key: String,
  @SerializedName("attributes")
  val attributes: List<String>
)
