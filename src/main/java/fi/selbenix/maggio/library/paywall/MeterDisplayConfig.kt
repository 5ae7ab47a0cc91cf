/*
 * Meter display texts deserialized by Gson: a plural format string for free articles and an
 * optional get-access text.
 */
package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.util.PluralFormatString

data class MeterDisplayConfig(
    @field:SerializedName("meter_free_articles_text") val freeArticlesText: PluralFormatString,
    @field:SerializedName("meter_get_access_text") val getAccessText: String?,
)
