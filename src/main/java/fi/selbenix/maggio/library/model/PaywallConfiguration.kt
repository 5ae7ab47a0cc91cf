/*
 * Gson-mapped paywall settings: display options, the news meter configuration read from "meter",
 * and an in-app product set that may be absent from the JSON and so stays nullable.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.editions.internal.model.IapProducts
import fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig

internal data class PaywallConfiguration(
  @SerializedName("display_config")
  val paywallDisplayConfiguration: PaywallDisplayConfiguration,
  @SerializedName("meter")
  val newsPaywallMeterConfig: NewsPaywallMeterConfig,
  @SerializedName("iap_products")
  val iapProducts: IapProducts?
)
