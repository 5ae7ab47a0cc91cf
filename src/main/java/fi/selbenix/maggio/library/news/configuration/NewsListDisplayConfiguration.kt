/*
 * Holds the settings a news list is drawn with and passes them between Android components through
 * a Parcel. These are a layout type string, a background color, a section-title flag, one cell
 * style per cell variant, and a flag for full-width images in small items. The Parcel constructor
 * reads fields back in exactly the order writeToParcel writes them. The CREATOR companion is the
 * entry point the platform uses to rebuild instances. The layout string stays private and is
 * exposed only as a parsed enum through listLayoutColumnsStyle.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.maggio.library.news.styles.NewsListColumnsLayoutStyle
import java.util.Locale

/**
 * As a data class, equals, hashCode and copy cover every constructor property, including the
 * private listLayoutType. A new field must be added at the same position in this constructor, in
 * the Parcel constructor and in writeToParcel, or every later field is read from the wrong bytes.
 */
public data class NewsListDisplayConfiguration(
    private val listLayoutType: String,
    public val listBackgroundColor: Int,
    public val showSectionTitles: Boolean,
    public val compactCellStyle: NewsListCellStyleConfiguration,
    public val regularCellStyle: NewsListCellStyleConfiguration,
    public val bigSuperwideImageCellStyle: NewsListCellStyleConfiguration,
    public val bigSuperwideNoImageCellStyle: NewsListCellStyleConfiguration,
    public val bigRegularImageCellStyle: NewsListCellStyleConfiguration,
    public val bigRegularNoImageCellStyle: NewsListCellStyleConfiguration,
    public val bigCompactImageCellStyle: NewsListCellStyleConfiguration,
    public val bigCompactNoImageCellStyle: NewsListCellStyleConfiguration,
    public val smallCompactCellStyle: NewsListCellStyleConfiguration,
    public val smallCompactNoImageCellStyle: NewsListCellStyleConfiguration,
    public val smallRegularCellStyle: NewsListCellStyleConfiguration,
    public val smallSuperwideCellStyle: NewsListCellStyleConfiguration,
    public val featuredCompactCellStyle: NewsListCellStyleConfiguration,
    public val featuredRegularCellStyle: NewsListCellStyleConfiguration,
    public val featuredSuperwideCellStyle: NewsListCellStyleConfiguration,
    public val smallGroupItemCompactCellStyle: NewsListCellStyleConfiguration,
    public val smallGroupItemRegularCellStyle: NewsListCellStyleConfiguration,
    public val smallGroupItemSuperwideCellStyle: NewsListCellStyleConfiguration,
    public val fullWidthTextItemCompactCellStyle: NewsListCellStyleConfiguration,
    public val fullWidthTextItemRegularCellStyle: NewsListCellStyleConfiguration,
    public val fullWidthTextItemSuperwideCellStyle: NewsListCellStyleConfiguration,
    public val smallLeftRightItemCompactStyle: NewsListCellStyleConfiguration,
    public val smallLeftRightItemRegularStyle: NewsListCellStyleConfiguration,
    public val smallLeftRightItemSuperwideStyle: NewsListCellStyleConfiguration,
    public val displayFullWidthImagesInSmallItemsSingleColumn: Boolean,
) : Parcelable {

    // Parsed again on every access by upper-casing the stored string and looking it up by enum
    // name, so "abc" is looked up as "ABC". Locale.ROOT keeps the case mapping the same on every
    // device locale; a Turkish locale, for example, would map "i" to a dotted capital İ. A string
    // with no matching constant makes valueOf throw IllegalArgumentException here, at read time,
    // not when the object is built or unparceled.
    public val listLayoutColumnsStyle: NewsListColumnsLayoutStyle
        get() = NewsListColumnsLayoutStyle.valueOf(listLayoutType.uppercase(Locale.ROOT))

    // Reads the string, the Int, one boolean byte, twenty-four cell styles and a final boolean
    // byte, mirroring writeToParcel. Any non-zero byte counts as true. A null string or style
    // makes the !! throw NullPointerException. The class loader of NewsListCellStyleConfiguration
    // is passed so readParcelable can resolve the nested type's class by name.
    public constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readByte() != 0.toByte()
    )

    // Order here is the wire format: three scalars, the twenty-four cell styles in constructor
    // order, then the trailing flag. The caller's flags are passed on to each nested style's own
    // writeParcelable.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(listLayoutType)
        parcel.writeInt(listBackgroundColor)
        // Booleans are written as a 1 or 0 byte because the reader compares the byte with zero.
        parcel.writeByte(if (showSectionTitles) 1 else 0)
        parcel.writeParcelable(compactCellStyle, flags)
        parcel.writeParcelable(regularCellStyle, flags)
        parcel.writeParcelable(bigSuperwideImageCellStyle, flags)
        parcel.writeParcelable(bigSuperwideNoImageCellStyle, flags)
        parcel.writeParcelable(bigRegularImageCellStyle, flags)
        parcel.writeParcelable(bigRegularNoImageCellStyle, flags)
        parcel.writeParcelable(bigCompactImageCellStyle, flags)
        parcel.writeParcelable(bigCompactNoImageCellStyle, flags)
        parcel.writeParcelable(smallCompactCellStyle, flags)
        parcel.writeParcelable(smallCompactNoImageCellStyle, flags)
        parcel.writeParcelable(smallRegularCellStyle, flags)
        parcel.writeParcelable(smallSuperwideCellStyle, flags)
        parcel.writeParcelable(featuredCompactCellStyle, flags)
        parcel.writeParcelable(featuredRegularCellStyle, flags)
        parcel.writeParcelable(featuredSuperwideCellStyle, flags)
        parcel.writeParcelable(smallGroupItemCompactCellStyle, flags)
        parcel.writeParcelable(smallGroupItemRegularCellStyle, flags)
        parcel.writeParcelable(smallGroupItemSuperwideCellStyle, flags)
        parcel.writeParcelable(fullWidthTextItemCompactCellStyle, flags)
        parcel.writeParcelable(fullWidthTextItemRegularCellStyle, flags)
        parcel.writeParcelable(fullWidthTextItemSuperwideCellStyle, flags)
        parcel.writeParcelable(smallLeftRightItemCompactStyle, flags)
        parcel.writeParcelable(smallLeftRightItemRegularStyle, flags)
        parcel.writeParcelable(smallLeftRightItemSuperwideStyle, flags)
        parcel.writeByte(if (displayFullWidthImagesInSmallItemsSingleColumn) 1 else 0)
    }

    // Returns 0, so this object reports no CONTENTS_FILE_DESCRIPTOR bit.
    override fun describeContents(): Int {
        return 0
    }

    // Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
    // unmarshalling looks up by that name.
    public companion object CREATOR : Parcelable.Creator<NewsListDisplayConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsListDisplayConfiguration {
            return NewsListDisplayConfiguration(parcel)
        }

        /**
         * Gives a null-filled array of the requested length, for the platform to fill when it
         * reads a typed array of these objects.
         */
        override fun newArray(size: Int): Array<NewsListDisplayConfiguration?> {
            return arrayOfNulls(size)
        }
    }

}
