/*
 * Holds the two group names shown for accessible and inaccessible products, read from JSON by
 * Gson. Parcelable lets Android pass it in a Parcel: writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package fi.selbenix.maggio.library.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ProductAccessGroupDisplay(
    @SerializedName("accessible_group_name") val accessibleGroupName: String,
    @SerializedName("inaccessible_group_name") val inaccessibleGroupName: String
) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them. The !! throws if a null string was
     * read.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accessibleGroupName)
        parcel.writeString(inaccessibleGroupName)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so that Android's Parcelable lookup finds it.
     */
    companion object CREATOR : Parcelable.Creator<ProductAccessGroupDisplay> {
        override fun createFromParcel(parcel: Parcel): ProductAccessGroupDisplay {
            return ProductAccessGroupDisplay(parcel)
        }

        override fun newArray(size: Int): Array<ProductAccessGroupDisplay?> {
            return arrayOfNulls(size)
        }
    }
}
