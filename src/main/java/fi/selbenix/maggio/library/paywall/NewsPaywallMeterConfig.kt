/*
 * Holds meter settings mapped from JSON by Gson. Optional fields arrive as nullable backing
 * values, and the public getters supply defaults: false for the two flags and an empty list for
 * required entitlements. The display strings are read through from the nested display config, and
 * the period text is mapped to an enum.
 */
package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.util.PluralFormatString

data class NewsPaywallMeterConfig(
    @SerializedName("free_articles_for_period")
    val freeArticlesPerPeriod: Int,
    @SerializedName("calendar_period")
    private val _calendarPeriod: String,
    @SerializedName("display_config")
    private val displayConfig: MeterDisplayConfig,
    @SerializedName("show_full_paywall_when_all_articles_used")
    private val _showFullPaywallWhenAllArticlesUsed: Boolean?,
    @SerializedName("required_entitlements")
    private val _requiredEntitlements: List<String>?,
    @SerializedName("hide_meter_strip")
    private val _hideMeterStrip: Boolean?,
) {
    val freeArticlesFormatString: PluralFormatString
        get() = displayConfig.freeArticlesText

    val getAccessString: String?
        get() = displayConfig.getAccessText

    val showFullPaywallWhenAllArticlesUsed: Boolean
        get() = _showFullPaywallWhenAllArticlesUsed ?: false

    fun getCalendarPeriod(): PaywallMeterConfigCalendarPeriod {
        // Matching is exact and case-sensitive, so a value such as "Month" maps to INVALID.
        return when (_calendarPeriod) {
            "day" -> PaywallMeterConfigCalendarPeriod.DAY
            "week" -> PaywallMeterConfigCalendarPeriod.WEEK
            "month" -> PaywallMeterConfigCalendarPeriod.MONTH
            else -> PaywallMeterConfigCalendarPeriod.INVALID
        }
    }

    val requiredEntitlements: List<String>
        get() = _requiredEntitlements ?: listOf()

    val hideMeterStrip: Boolean
        get() = _hideMeterStrip ?: false
}
