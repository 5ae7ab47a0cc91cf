/*
 * Debugging flag that Gson reads from the appdata_networking_analytics JSON key.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class DebuggingConfiguration(
    @SerializedName("appdata_networking_analytics") val enableAppdataNetworkingAnalytics: Boolean
)
