/*
 * Gson-mapped texts for the privacy policy change consent screen: title and button title.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PrivacyPolicyChangeConsentUIConfig(
  @SerializedName("title")
  val title: String,
  @SerializedName("change_button_title")
  val changeButtonTitle: String
)
