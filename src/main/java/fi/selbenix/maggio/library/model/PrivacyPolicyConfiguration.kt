/*
 * Gson-mapped privacy policy settings, all nullable; configurePrivacyPolicyConsent defaults the
 * list and flag, but builds nothing without a prompt.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

internal data class PrivacyPolicyConfiguration(
  @SerializedName("privacy_policy_prompt")
  val privacyPolicyPrompt: PrivacyPolicyPrompt?,
  @SerializedName("accepted_keys_by_default")
  val acceptedKeysByDefault: List<String>?,
  @SerializedName("skip_consent_modal_on_launch")
  val skipConsentModalOnLaunch: Boolean?
)
