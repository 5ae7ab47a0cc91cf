/*
 * Holds one inset per edge, with height and width as the vertical and horizontal sums, plus
 * factories for uniform, per-axis and zero insets.
 */
package fi.selbenix.maggio.library.n3k

data class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double) {
    val height: Double
        get() = top + bottom

    val width: Double
        get() = left + right

    /**
     * Applies f to each edge on its own; for example, floor maps a top of 1.7 to 1.0.
     */
    inline fun rounded(f: (input: Double) -> Double): EdgeInsets {
        return EdgeInsets(f(top), f(left), f(bottom), f(right))
    }

    companion object {
        fun uniform(value: Double): EdgeInsets = directional(value, value)

        /**
         * The horizontal value fills left and right, and the vertical value fills top and bottom.
         */
        fun directional(
            horizontal: Double,
            vertical: Double,
        ) = EdgeInsets(
            top = vertical,
            bottom = vertical,
            left = horizontal,
            right = horizontal,
        )

        val zero: EdgeInsets by lazy {
            EdgeInsets(0.0, 0.0, 0.0, 0.0)
        }
    }
}
