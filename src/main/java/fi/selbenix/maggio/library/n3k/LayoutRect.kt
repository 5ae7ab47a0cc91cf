/*
 * A mutable rectangle in dp whose own x and y act as its LayoutPoint origin, so origin returns the
 * rectangle itself. Moves, insets and unions return new rectangles. The conversions to
 * android.graphics.Rect turn each edge into pixels through dpToPixels and truncate it with toInt.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Rect
import fi.selbenix.common.RAssert
import kotlin.math.max
import kotlin.math.min

data class LayoutRect(
	override var x: Double,
	override var y: Double,
	var width: Double,
	var height: Double
): LayoutPoint {
	init {
		// Each value's NaN check goes to RAssert when the rectangle is built.
		RAssert.assert(!x.isNaN())
		RAssert.assert(!y.isNaN())
		RAssert.assert(!width.isNaN())
		RAssert.assert(!height.isNaN())
	}

	val origin: LayoutPoint get() = this
	val size: LayoutSize get() = LayoutSize(width, height)
	
	/**
	 * Edges are inclusive, so the rect (0,0,10,10) contains the point (10,10).
	 */
	fun contains(point: LayoutPoint): Boolean =
		point.x >= x &&
				point.y >= y &&
				point.x <= x + width &&
				point.y <= y + height

	// Width and height in pixels.
	val sizeInPixels: LayoutSize
		get() = LayoutSize(width.dpToPixels(), height.dpToPixels())

	/**
	 * Nothing is clamped. For example, (0,0,100,50) with left and right insets of 10 and top and
	 * bottom insets of 5 gives (10,5,80,40), and insets larger than the size give a negative width
	 * or height.
	 */
	fun inset(insets: EdgeInsets): LayoutRect =
		copy(
			x + insets.left,
			y + insets.top,
			width - insets.left - insets.right,
			height - insets.top - insets.bottom
		)

	val midX: Double get() = x + width / 2.0
	val midY: Double get() = y + height / 2.0
	val maxX: Double get() = x + width
	val maxY: Double get() = y + height

	fun toAndroidRectInPixels(): Rect = Rect(
		x.dpToPixels().toInt(),
		y.dpToPixels().toInt(),
		(x + width).dpToPixels().toInt(),
		(y + height).dpToPixels().toInt()
	)

	override fun moving(dx: Double, dy: Double): LayoutRect =
		LayoutRect(
			x = x + dx,
			y = y + dy,
			width = width,
			height = height
		)

	fun withWidth(width: Double) =
		copy(x = x, y = y, width = width, height = height)

	fun withHeight(height: Double) =
		copy(x = x, y = y, width = width, height = height)

	override fun toString(): String =
		"($x, $y - $width, $height)"

	/**
	 * Returns the smallest rectangle that covers both. For example, (0,0,10,10) and (5,5,10,10)
	 * give (0,0,15,15).
	 */
	fun union(other: LayoutRect): LayoutRect {
		val minX = min(this.x, other.x)
		val minY = min(this.y, other.y)
		val maxX = max(this.maxX, other.maxX)
		val maxY = max(this.maxY, other.maxY)

		return LayoutRect(
			x = minX,
			y = minY,
			width = maxX - minX,
			height = maxY - minY,
		)
	}

	/**
	 * Fills a Rect supplied by the caller instead of allocating one, using the same edges as the
	 * overload with no arguments.
	 */
	fun toAndroidRectInPixels(rect: Rect) {
		rect.set(
			x.dpToPixels().toInt(),
			y.dpToPixels().toInt(),
			(x + width).dpToPixels().toInt(),
			(y + height).dpToPixels().toInt()
		)
	}

	companion object {
		val zero by lazy { LayoutRect(0.0, 0.0, 0.0, 0.0) }

		fun make(x: Double, y: Double, size: Size): LayoutRect =
			LayoutRect(x, y, size.width, size.height)

		/**
		 * A point is stored as a zero-size LayoutRect.
		 */
		fun point(x: Double, y: Double): LayoutPoint =
			LayoutRect(x, y, 0.0, 0.0)
	}
}
