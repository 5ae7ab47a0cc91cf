/*
 * Holds a width and height as doubles and derives new sizes from them: rounding both sides in one
 * direction, aspect-fit scaling and growing by insets, each returning a new Size.
 */
package fi.selbenix.maggio.library.n3k

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

data class Size(
    val width: Double,
    val height: Double,
) {

    /**
     * UP applies ceil and DOWN applies floor to both sides, so 2.3 x 4.7 becomes 3 x 5 or 2 x 4.
     */
    public fun rounded(mode: RoundMode): Size {
        val width: Double
        val height: Double
        when (mode) {
            RoundMode.UP -> {
                width = ceil(this.width)
                height = ceil(this.height)
            }
            RoundMode.DOWN -> {
                width = floor(this.width)
                height = floor(this.height)
            }
        }
        return Size(width, height)
    }

    // Scales this size to fit inside the other one while keeping the aspect ratio.
    fun aspectFitInEnclosing(other: Size): Size {
        // Takes the smaller of the width at the enclosing height and the enclosing width; for 200
        // x 100 inside 50 x 50, min(100, 50) gives 50 and a height of 25.
        val itemWidth = min(width * other.height / height, other.width)
        return Size(itemWidth, height * itemWidth / width)
    }

    fun grownBy(edgeInsets: EdgeInsets): Size =
        Size(width + edgeInsets.width, height + edgeInsets.height)

    public enum class RoundMode {
        UP,
        DOWN,
    }
}
