/*
 * Text view style settings that can be passed through an Android Parcel. writeToParcel and Creator
 * must write and read the fields in the same order.
 */
package fi.selbenix.maggio.library.model

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.appconfig.ColorGroup

class TextViewStyleConfiguration(
    val fontName: String,
    val fontSize: Float,
    val lineHeightMode: LineHeightMode,
    val color: ColorGroup,
    val uppercase: Boolean = false
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(fontName)
        out.writeFloat(fontSize)
        // The reader takes a string at this position and resolves it with LineHeightMode.valueOf,
        // so this must write exactly the constant's name.
        lineHeightMode.writeToParcel(out, flags)
        out.writeParcelable(color, flags)
        // The boolean is stored as an int, and any non-zero value reads back as true.
        out.writeInt(if (uppercase) 1 else 0)
    }

    class Creator : Parcelable.Creator<TextViewStyleConfiguration> {
        override fun createFromParcel(parcel: Parcel): TextViewStyleConfiguration {
            // Reads fields in write order. A null string for the font name or the mode throws
            // here.
            return TextViewStyleConfiguration(
                fontName = parcel.readString()!!,
                fontSize = parcel.readFloat(),
                lineHeightMode = LineHeightMode.valueOf(parcel.readString()!!),
                color = parcel.readParcelable<ColorGroup>(TextViewStyleConfiguration::class.java.classLoader) as ColorGroup,
                uppercase = (parcel.readInt() != 0)
            )
        }

        override fun newArray(size: Int): Array<TextViewStyleConfiguration?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable lookup requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TextViewStyleConfiguration> = Creator()
    }
}
