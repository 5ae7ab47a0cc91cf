package fi.selbenix.maggio.library.n3k

/**
 * A point whose coordinates can be changed in place, e.g. a layout cursor.
 */
data class MutableLayoutPoint(override var x: Double, override var y: Double) : LayoutPoint {
    /**
     * Returns a new point and leaves this one where it was; to move in place, assign x and y.
     */
    override fun moving(dx: Double, dy: Double): MutableLayoutPoint =
        MutableLayoutPoint(x + dx, y + dy)
}
