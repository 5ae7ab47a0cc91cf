/*
 * Maps dp-based LayoutRect and LayoutPoint values onto a view's FrameLayout.LayoutParams, keeping
 * position as the left and top margins. The setters reuse the existing FrameLayout params or start
 * from zero-sized ones, write pixel values truncated by toInt, then reassign layoutParams so the
 * change is applied.
 */
package fi.selbenix.maggio.library.n3k

import android.view.View
import android.widget.FrameLayout

fun View.bounds(): LayoutRect {
	// Unlike frame, this returns the params' width and height without dividing by the dp scale,
	// and the origin is always 0,0.
	val params = layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(0, 0)
	return LayoutRect(0.0, 0.0, params.width.toDouble(), params.height.toDouble())
}

var View.frame: LayoutRect
	get() = (layoutParams as? FrameLayout.LayoutParams)?.run {
		// Pixels per dp, used to turn the pixel margins and size back into dp.
		val scale = 1.0.dpToPixels()
		LayoutRect(
			leftMargin.toDouble() / scale,
			topMargin.toDouble() / scale,
			width.toDouble() / scale,
			height.toDouble() / scale
		)
	} ?: LayoutRect.zero
	set(frame) {
		val params = layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(0, 0)
		params.leftMargin = frame.x.dpToPixels().toInt()
		params.topMargin = frame.y.dpToPixels().toInt()
		params.width = frame.width.dpToPixels().toInt()
		params.height = frame.height.dpToPixels().toInt()
		layoutParams = params
	}

fun View.setOrigin(point: LayoutPoint) {
	val params = layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(0, 0)
	params.leftMargin = point.x.dpToPixels().toInt()
	params.topMargin = point.y.dpToPixels().toInt()
	layoutParams = params
}

fun View.setFrame(x: Double, y: Double, width: Double, height: Double) {
	val params = layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(0, 0)
	params.leftMargin = x.dpToPixels().toInt()
	params.topMargin = y.dpToPixels().toInt()
	params.width = width.dpToPixels().toInt()
	params.height = height.dpToPixels().toInt()
	layoutParams = params
}
