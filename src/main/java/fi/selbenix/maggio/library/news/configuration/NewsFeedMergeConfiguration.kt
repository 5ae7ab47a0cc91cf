/*
 * Describes a set of feed URLs, a function asset and a timeout for merging feeds, read from JSON
 * by Gson and passed between components as a Parcelable. The parcel layout is functionAsset, then
 * a timeout flag with an optional value, then the URL count, then each URL as a serialized object.
 * createFromParcel reads them back in that same order.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.net.URL

data class NewsFeedMergeConfiguration(
    @SerializedName("function_asset")
    val functionAsset: String,
    @SerializedName("timeout")
    val _timeout: Int?,
    @SerializedName("urls")
    val urls: List<URL>
) : Parcelable {

    /**
     * A missing timeout falls back to 5.
     */
    val timeout: Int
        get() = _timeout ?: 5

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(functionAsset)
        // The argument is evaluated first, so a timeout of 10 writes the inner 1 before the outer
        // 10, giving 1,10. A null timeout writes only 0.
        out.writeInt(_timeout?.let {
            out.writeInt(1)
            it
        } ?: run {
            0
        })
        // The count tells the reader how many serialized URL entries follow.
        out.writeInt(urls.size)
        urls.forEach {
            out.writeSerializable(it)
        }
    }
    companion object CREATOR : Parcelable.Creator<NewsFeedMergeConfiguration> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): NewsFeedMergeConfiguration {
            val functionAsset = parcel.readString()

            val timeout = if (parcel.readInt() == 0) {
                null
            } else {
                parcel.readInt()
            }

            val urlsCount = parcel.readInt()
            val urls = ArrayList<URL?>(urlsCount)
            for (index in 0 until urlsCount) {
                urls.add(parcel.readSerializable() as URL?)
            }

            // functionAsset!! throws if the parcel held a null string.
            return NewsFeedMergeConfiguration(functionAsset!!, timeout, urls as List<URL>)
        }

        override fun newArray(size: Int): Array<NewsFeedMergeConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
