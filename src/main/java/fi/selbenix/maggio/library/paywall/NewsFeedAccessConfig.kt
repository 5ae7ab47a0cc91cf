/*
 * Per-feed access settings, a flag for free full access and an optional list of entitlements that
 * NewsPaywall checks one by one, made Parcelable by hand.
 */
package fi.selbenix.maggio.library.paywall

import android.os.Parcel
import android.os.Parcelable

data class NewsFeedAccessConfig(
    val freeFullArticleAccess: Boolean,
    val accessEntitlements: List<String>?
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The Boolean is written as an int, 1 or 0. createFromParcel must read the fields in this
        // same order, the int first and then the string list.
        parcel.writeInt(if (freeFullArticleAccess) 1 else 0)
        parcel.writeStringList(accessEntitlements)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<NewsFeedAccessConfig> {
        /**
         * createStringArrayList gives null when a null list was written, so the nullable field
         * survives the round trip.
         */
        override fun createFromParcel(parcel: Parcel): NewsFeedAccessConfig =
            NewsFeedAccessConfig(
                parcel.readInt() != 0,
                parcel.createStringArrayList()
            )

        override fun newArray(size: Int): Array<NewsFeedAccessConfig?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsFeedAccessConfig> = Creator()
    }
}
