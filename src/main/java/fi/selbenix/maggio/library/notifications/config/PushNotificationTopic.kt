/*
 * Describes one push topic that Gson reads from JSON, where only id is required.
 */
package fi.selbenix.maggio.library.notifications.config

import com.google.gson.annotations.SerializedName

data class PushNotificationTopic(
    @SerializedName("id")
    val id: String,

    @SerializedName("auto_enable")
    private val _autoEnable: Boolean? = false,

    @SerializedName("name")
    val name: String? = null,

    @SerializedName("description")
    val description: String? = null
) {
    /**
     * If the JSON gives auto_enable as null, Gson stores null here, so this getter falls back to
     * false.
     */
    val autoEnable get() = this._autoEnable ?: false
}
