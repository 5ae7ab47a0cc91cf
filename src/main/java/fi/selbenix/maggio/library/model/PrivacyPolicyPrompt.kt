/*
 * Holds a privacy policy prompt that Gson reads from JSON. The title and button text stay private
 * and are exposed only bundled as a consent UI config.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PrivacyPolicyPrompt(
        @SerializedName("title") private val title: String,
        @SerializedName("change_button_title") private val changeButtonTitle: String,
        @SerializedName("file_name") val fileName: String,
        @SerializedName("version") val version: Int
    ) {

    /**
     * Builds a new config object on every read.
     */
    val consentUIConfig: PrivacyPolicyChangeConsentUIConfig
        get() = PrivacyPolicyChangeConsentUIConfig(
            title = title,
            changeButtonTitle = changeButtonTitle
        )
}
