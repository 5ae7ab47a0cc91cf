/*
 * Describes an alert that Gson builds from JSON: a title, buttons that each have an optional
 * action URL, an optional identifier, a maximum version and a modification date, and a raw nag
 * type string. The nagType property maps that string to the enum each time it is read.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log
import java.net.URL
import java.util.Date

data class AlertDescription(
    @SerializedName("title")
    val title: String,

    @SerializedName("buttons")
    val buttons: List<Button>,

    @SerializedName("identifier")
    val identifier: String?,

    @SerializedName("max_version")
    val maxVersion: Int?,

    @SerializedName("nag_type")
    private val _nagType: String,

    @SerializedName("modified")
    val modified: Date?
) {
    enum class NagType {
        ALWAYS,
        ALWAYS_QUIT,
        ONCE;

        companion object {
            /**
             * Matching is exact and case-sensitive, so "Always" or an empty string logs a warning
             * and yields ONCE.
             */
            fun fromString(string: String): NagType {
                return when (string) {
                    "always_quit" -> ALWAYS_QUIT
                    "always" -> ALWAYS
                    "once" -> ONCE
                    else -> {
                        Log.warn { "unknown nag type: $string" }
                        ONCE
                    }
                }
            }
        }
    }

    data class Button(
        @SerializedName("title")
        val title: String,

        @SerializedName("actionURL")
        val actionUrl: URL?
    )

    val nagType: NagType
        get() = NagType.fromString(_nagType)
}
