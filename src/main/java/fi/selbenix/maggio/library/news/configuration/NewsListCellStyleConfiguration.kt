/*
 * Holds the colors, top padding, text styles and optional asset name that style news list cells,
 * and lets them travel inside an Android Parcel. The secondary constructor rebuilds an instance by
 * reading fields in exactly the order writeToParcel writes them: four ints, then twelve nested
 * TextViewStyleConfiguration parcelables, then a nullable string. The CREATOR companion passes the
 * parcel to that constructor. Adding, removing or reordering a property therefore means changing
 * both places together.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.maggio.library.model.TextViewStyleConfiguration

/**
 * The int properties are written and read as plain ints, so color and padding values pass through
 * unchanged, and noAccessItemAsset is the only property that may be null.
 */
data class NewsListCellStyleConfiguration(
    val backgroundColor: Int,
    val firstRowPaddingTop: Int,
    val sectionDividerBackgroundColor: Int,
    val featureBackgroundColor: Int,
    val feedTitleStyle: TextViewStyleConfiguration,
    val titleStyle: TextViewStyleConfiguration,
    val dateStyle: TextViewStyleConfiguration,
    val summaryStyle: TextViewStyleConfiguration,
    val kickerStyle: TextViewStyleConfiguration,
    val statusLabelStyle: TextViewStyleConfiguration,
    val statusLabelOverlayStyle: TextViewStyleConfiguration,
    val listGroupTitleStyle: TextViewStyleConfiguration,
    val listItemDateStyle: TextViewStyleConfiguration,
    val listItemTitleStyle: TextViewStyleConfiguration,
    val sectionDividerTitleStyle: TextViewStyleConfiguration,
    val bylineStyle: TextViewStyleConfiguration,
    val noAccessItemAsset: String?
) : Parcelable {

    /**
     * Each readParcelable result is forced with !!, so a parcel that holds a null style throws an
     * exception instead of producing a partial object.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readString()
    )

    /**
     * Zero declares that the parcel carries no special contents such as file descriptors.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(backgroundColor)
        dest.writeInt(firstRowPaddingTop)
        dest.writeInt(sectionDividerBackgroundColor)
        dest.writeInt(featureBackgroundColor)
        dest.writeParcelable(feedTitleStyle, flags)
        dest.writeParcelable(titleStyle, flags)
        dest.writeParcelable(dateStyle, flags)
        dest.writeParcelable(summaryStyle, flags)
        dest.writeParcelable(kickerStyle, flags)
        dest.writeParcelable(statusLabelStyle, flags)
        dest.writeParcelable(statusLabelOverlayStyle, flags)
        dest.writeParcelable(listGroupTitleStyle, flags)
        dest.writeParcelable(listItemDateStyle, flags)
        dest.writeParcelable(listItemTitleStyle, flags)
        dest.writeParcelable(sectionDividerTitleStyle, flags)
        dest.writeParcelable(bylineStyle, flags)
        // writeString accepts null and readString returns it as null, so a missing asset survives
        // the round trip.
        dest.writeString(noAccessItemAsset)
    }

    /**
     * Naming the companion CREATOR makes Kotlin expose it as the static CREATOR field that
     * Android's Parcelable lookup expects.
     */
    companion object CREATOR : Parcelable.Creator<NewsListCellStyleConfiguration> {
        override fun createFromParcel(parcel: Parcel) = NewsListCellStyleConfiguration(parcel)

        override fun newArray(size: Int): Array<NewsListCellStyleConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
