/*
 * Describes a news asset by its remote URL and local file name, mapped from JSON by Gson and
 * passed between Android components as a Parcelable.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsAsset(
    @SerializedName("remote_url") val url: String,
    @SerializedName("local_name") val localName: String
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsAsset> = object : Parcelable.Creator<NewsAsset> {
            // Reads the fields in the order writeToParcel writes them; a null string throws here.
            override fun createFromParcel(`in`: Parcel) = NewsAsset(
                `in`.readString()!!,
                `in`.readString()!!
            )

            override fun newArray(size: Int) = arrayOfNulls<NewsAsset?>(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(url)
        out.writeString(localName)
    }
}
