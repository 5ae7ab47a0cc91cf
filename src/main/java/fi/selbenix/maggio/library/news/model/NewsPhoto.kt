/*
 * Holds one news photo's metadata, parsed by Gson from the JSON keys shown and carried between
 * Android components as a Parcelable.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsPhoto internal constructor(
    @SerializedName("remote_url") val url: String,
    @SerializedName("caption") val caption: String?,
    @SerializedName("local_name") val localName: String?,
    @SerializedName("publisher_remote_url") val publisherUrl: String?,
    @SerializedName("required_by_html") val requiredByHtml: Boolean,
    @SerializedName("analytics_data") val analyticsData: String?,
    @SerializedName("scale_to_device_dimensions") val canScale: Boolean
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsPhoto> = object : Parcelable.Creator<NewsPhoto> {
            // Read order must match writeToParcel: url, caption, localName, publisherUrl,
            // requiredByHtml, analyticsData, canScale; only url must be non-null, and booleans
            // come back true for any nonzero int.
            override fun createFromParcel(`in`: Parcel) =
                NewsPhoto(
                    `in`.readString()!!,
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readInt() != 0,
                    `in`.readString(),
                    `in`.readInt() != 0
                )

            override fun newArray(size: Int) = arrayOfNulls<NewsPhoto?>(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(url)
        out.writeString(caption)
        out.writeString(localName)
        out.writeString(publisherUrl)
        out.writeInt(if (requiredByHtml) 1 else 0)
        out.writeString(analyticsData)
        out.writeInt(if (canScale) 1 else 0)
    }

    /**
     * Compares the given URL with publisherUrl and localName, not with url; e.g. localName "a.jpg"
     * matches "a.jpg", while a null field matches nothing.
     */
    fun matchesUrl(url: String) = publisherUrl == url || url == localName
}
