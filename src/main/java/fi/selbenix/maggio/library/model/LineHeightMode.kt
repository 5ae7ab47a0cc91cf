/*
 * Line height modes, made Parcelable through Parcelize so they can be placed in bundles.
 */
package fi.selbenix.maggio.library.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
enum class LineHeightMode : Parcelable {
    DEFAULT,
    FONT
}
