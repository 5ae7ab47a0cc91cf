/*
 * Describes an x and y position. The companion's zero and fromGradientPoint both return zero-size
 * LayoutRect instances, since LayoutRect implements this interface.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.GradientPoint

interface LayoutPoint {
	val x: Double
	val y: Double

	fun moving(dx: Double, dy: Double): LayoutPoint

	fun toMutablePoint(): MutableLayoutPoint =
		MutableLayoutPoint(x, y)

	companion object {
		fun fromGradientPoint(gp: GradientPoint): LayoutPoint =
			LayoutRect.point(gp.x, gp.y)

		val zero: LayoutPoint by lazy { LayoutRect(0.0, 0.0, 0.0, 0.0) }
	}
}
