/*
 * One crossword cell as Gson reads it from short JSON keys: bounds, an active flag, neighbour
 * indices keyed by direction, and optional word-boundary flags. Navigation combines the last two.
 * The next and previous neighbour in an orientation is followed unless the cell is flagged as that
 * word's end or start, and then null stops the walk.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.RectF

import com.google.gson.annotations.SerializedName

class CrosswordsBoxModel(
    @SerializedName("id") val id: String,
    @SerializedName("b") val bounds: ArrayList<Float>,
    @SerializedName("a") val active: Boolean,
    @SerializedName("n") val neighbors: Map<String, Int>,
    @SerializedName("f") val flags: ArrayList<String>?,
) {

    /**
     * bounds must hold at least four values, used as left, top, right, bottom.
     */
    fun rect(): RectF {
        return RectF(bounds[0], bounds[1], bounds[2], bounds[3])
    }

    /**
     * For example, with HORIZONTAL and the flag "h_we" this returns null even if an "r" neighbour
     * exists; without the flag it returns neighbors["r"], which is null when that key is absent.
     */
    fun nextNeighbor(orientation: CrosswordsOrientation): Int? {
        return when (orientation) {
            CrosswordsOrientation.HORIZONTAL -> {
                if (isHorizontalWordEnd()) {
                    null
                } else {
                    rightNeighbor()
                }
            }

            CrosswordsOrientation.VERTICAL -> {
                if (isVerticalWordEnd()) {
                    null
                } else {
                    downNeighbor()
                }
            }
        }
    }

    fun prevNeighbor(orientation: CrosswordsOrientation): Int? {
        return when (orientation) {
            CrosswordsOrientation.HORIZONTAL -> {
                if (isHorizontalWordStart()) {
                    null
                } else {
                    leftNeighbor()
                }
            }

            CrosswordsOrientation.VERTICAL -> {
                if (isVerticalWordStart()) {
                    null
                } else {
                    upNeighbor()
                }
            }
        }
    }

    /**
     * A missing flags list counts as no flags, so the cell never starts or ends a word.
     */
    fun isHorizontalWordStart(): Boolean {
        return flags?.contains("h_ws") ?: false
    }

    fun isVerticalWordStart(): Boolean {
        return flags?.contains("v_ws") ?: false
    }

    fun isHorizontalWordEnd(): Boolean {
        return flags?.contains("h_we") ?: false
    }

    fun isVerticalWordEnd(): Boolean {
        return flags?.contains("v_we") ?: false
    }

    /**
     * The values are indices into the containing crossword's boxes list, not box ids.
     */
    fun leftNeighbor(): Int? {
        return neighbors["l"]
    }

    fun rightNeighbor(): Int? {
        return neighbors["r"]
    }

    fun upNeighbor(): Int? {
        return neighbors["u"]
    }

    fun downNeighbor(): Int? {
        return neighbors["d"]
    }
}
