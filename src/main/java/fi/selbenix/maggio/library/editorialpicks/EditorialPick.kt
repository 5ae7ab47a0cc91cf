/*
 * Holds one editorial pick as Gson reads it from JSON, each property bound to the snake_case key
 * named in its SerializedName.
 */
package fi.selbenix.maggio.library.editorialpicks

import com.google.gson.annotations.SerializedName

data class EditorialPick(
    @SerializedName("headline") val headline: String,
    @SerializedName("banner") val banner: String,
    @SerializedName("maggio_guid") val maggioGuid: String,
    @SerializedName("page_number") val pageNumber: Int,
    @SerializedName("image_url") val imageUrl: String
)
