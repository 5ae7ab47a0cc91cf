/*
 * Image crop shapes, mapped by Gson from the JSON value "circle".
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

enum class NewsImageCrop {
    @SerializedName("circle")
    CIRCLE
}
