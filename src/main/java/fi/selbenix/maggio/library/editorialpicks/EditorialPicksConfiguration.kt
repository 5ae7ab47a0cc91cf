/*
 * Carries the editorial picks feed URL and lets it pass through a Parcel as a single string. The
 * URL is written as text and parsed back with the URL constructor when the parcel is read.
 */
package fi.selbenix.maggio.library.editorialpicks

import android.os.Parcel
import android.os.Parcelable
import java.net.URL

data class EditorialPicksConfiguration(
    val url: URL
) : Parcelable {

    /**
     * Reads the one string writeToParcel stores, so the two must keep the same fields in the same
     * order.
     */
    constructor(parcel: Parcel) : this(URL(parcel.readString()))

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url.toString())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EditorialPicksConfiguration> {
        override fun createFromParcel(parcel: Parcel): EditorialPicksConfiguration {
            return EditorialPicksConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<EditorialPicksConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
