/*
 * Wraps one display configuration, which Gson fills from the JSON key display_config. Parcelling
 * writes and reads only that nested parcelable.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsListConfiguration(

    @SerializedName("display_config")
    val listDisplayConfig: NewsListDisplayConfiguration

) : Parcelable {

    /**
     * The !! turns a null nested value in the parcel into an exception, which keeps the non-null
     * property valid.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<NewsListDisplayConfiguration>(NewsListDisplayConfiguration::class.java.classLoader)!!
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(listDisplayConfig, flags)
    }

    companion object CREATOR : Parcelable.Creator<NewsListConfiguration> {
        override fun createFromParcel(parcel: Parcel) = NewsListConfiguration(parcel)

        override fun newArray(size: Int): Array<NewsListConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
