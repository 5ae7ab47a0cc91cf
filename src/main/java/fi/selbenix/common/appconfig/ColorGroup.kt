/*
 * A pair of ARGB colors, one for the dark theme and one for the light theme, made Parcelable as
 * two ints. colorForCurrentTheme picks one of them from the dark-mode state. The companion
 * supplies the Parcelable CREATOR and shared default groups.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.utils.isDarkModeEnabled

data class ColorGroup(
    val dark: Int,
    val light: Int
) : Parcelable {

    /**
     * Uses one color for both themes, as in transparent below.
     */
    constructor(color: Int) : this(color, color)

    fun colorForCurrentTheme(context: Context?): Int {
        if (context == null) {
            // Without a context the theme can't be checked, so the light color is used.
            return light
        }

        val isInDarkMode: Boolean = isDarkModeEnabled(context)
        return if (isInDarkMode) {
            dark
        } else {
            light
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(dark)
        out.writeInt(light)
    }

    class Creator : Parcelable.Creator<ColorGroup> {
        override fun createFromParcel(source: Parcel): ColorGroup {
            // The reads follow the write order in writeToParcel, dark then light. Swapping them
            // would swap the themes.
            return ColorGroup(dark = source.readInt(), light = source.readInt())
        }

        override fun newArray(size: Int): Array<ColorGroup?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ColorGroup> = Creator()

        /**
         * The foreground contrasts with the default background in each theme: white on black in
         * dark mode, black on white in light mode.
         */
        val defaultForeground = ColorGroup(Color.WHITE, Color.BLACK)
        val defaultBackground = ColorGroup(Color.BLACK, Color.WHITE)
        val transparent = ColorGroup(Color.TRANSPARENT)
    }
}
