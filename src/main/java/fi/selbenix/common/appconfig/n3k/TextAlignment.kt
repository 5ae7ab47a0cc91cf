/*
 * Maps the four alignment values, read from their lowercase JSON names, to Android layout
 * settings: a Layout.Alignment, a justification mode and a TextSide.
 */
package fi.selbenix.common.appconfig.n3k

import android.os.Build
import android.text.Layout
import com.google.gson.annotations.SerializedName

/** Horizontal text alignment. */
enum class TextAlignment {
    @SerializedName("left")
    LEFT,

    @SerializedName("center")
    CENTER,

    @SerializedName("right")
    RIGHT,

    @SerializedName("justified")
    JUSTIFIED;

    /** Android justification mode corresponding to the alignment. */
    fun getJustificationMode(): Int {
        // Justification modes exist only from API 26 (O). On older releases every value, including
        // JUSTIFIED, yields JUSTIFICATION_MODE_NONE, so justified text falls back to normal
        // alignment.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) when (this) {
            LEFT -> Layout.JUSTIFICATION_MODE_NONE
            CENTER -> Layout.JUSTIFICATION_MODE_NONE
            RIGHT -> Layout.JUSTIFICATION_MODE_NONE
            JUSTIFIED -> Layout.JUSTIFICATION_MODE_INTER_WORD
        } else Layout.JUSTIFICATION_MODE_NONE
    }

    /** Android layout alignment corresponding to the alignment. */
    val layoutAlignment: Layout.Alignment get() {
        return when (this) {
            // ALIGN_NORMAL and ALIGN_OPPOSITE follow the paragraph direction, so LEFT and RIGHT
            // swap sides in right-to-left text.
            LEFT -> Layout.Alignment.ALIGN_NORMAL
            CENTER -> Layout.Alignment.ALIGN_CENTER
            RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
            JUSTIFIED -> Layout.Alignment.ALIGN_NORMAL
        }
    }

    /** Corresponding semantic text side. */
    val side: TextSide get() {
        return when (this) {
            LEFT -> TextSide.LEFT
            RIGHT -> TextSide.RIGHT
            CENTER, JUSTIFIED -> TextSide.CENTER
        }
    }
}
