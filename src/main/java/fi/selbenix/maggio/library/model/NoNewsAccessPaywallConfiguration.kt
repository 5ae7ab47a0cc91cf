/*
 * Paywall title and text that Gson reads from the "title" and "text" keys.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class NoNewsAccessPaywallConfiguration(
    @SerializedName("title") val title: String,
    @SerializedName("text") val text: String
)
