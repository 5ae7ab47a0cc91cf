/*
 * Gson-mapped display settings, holding the paywall shown when news access is missing.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

internal data class PaywallDisplayConfiguration(
  @SerializedName("no_news_access_paywall")
  val noNewsAccessPaywallConfiguration: NoNewsAccessPaywallConfiguration
)
