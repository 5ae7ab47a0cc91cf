/*
 * Stores a thumbnail crop center as two floats, read from the JSON keys center_x and center_y and
 * parcelled as a pair.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsThumbnailCrop(
    @SerializedName("center_x") val centerX: Float,
    @SerializedName("center_y") val centerY: Float
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsThumbnailCrop> = object : Parcelable.Creator<NewsThumbnailCrop> {
            override fun createFromParcel(`in`: Parcel) = NewsThumbnailCrop(
                `in`.readFloat(),
                `in`.readFloat()
            )

            override fun newArray(size: Int) = arrayOfNulls<NewsThumbnailCrop?>(size)
        }
    }

    override fun describeContents() = 0

    /**
     * Writes x before y; createFromParcel reads them back in the same order, so swapping either
     * side would swap the coordinates.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeFloat(centerX)
        out.writeFloat(centerY)
    }
}
