package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.n3k.LayoutRect
import kotlin.math.min

/**
 * Given a set of layout rectangles, normalize their vertical origin to start from zero.
 */
internal fun normalizeYOrigin(rects: List<LayoutRect>): List<LayoutRect> {
    // For an empty list minY stays Double.MAX_VALUE, but map then returns an empty list anyway.
    val minY = rects.fold(Double.MAX_VALUE) { currentMin, rect -> min(currentMin, rect.y) }
    // Example: rects at y 120 and 150 move to 0 and 30; x is unchanged.
    return rects.map { rect -> rect.moving(0.0, -minY) }
}
