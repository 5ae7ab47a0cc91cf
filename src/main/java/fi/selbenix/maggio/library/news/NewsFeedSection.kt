/*
 * Gson-mapped feed section with an optional background color group and name.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup

data class NewsFeedSection(
    @SerializedName("background_color")
    val backgroundColor: ColorGroup?,
    @SerializedName("name")
    val name: String?
)
