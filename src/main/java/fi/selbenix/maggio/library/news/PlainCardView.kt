/*
 * Draws a stroked rounded-rectangle border on top of CardView's normal drawing, but only when both
 * borderColor and borderWidth are set.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.cardview.widget.CardView

/**
 * [CardView] that additionally supports [borderColor] and [borderWidth] drawing.
 */
class PlainCardView(context: Context): CardView(context) {
  public var borderColor: Int? = null
  public var borderWidth: Float? = null
  val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  override fun onDraw(cv: Canvas?) {
    super.onDraw(cv)

    val borderWidth = this.borderWidth
    val borderColor = this.borderColor
    // Copying the properties into locals lets the null check smart-cast them.
    if (borderColor == null || borderWidth == null || cv == null) {
      return
    }

    paint.color = borderColor
    paint.strokeWidth = borderWidth
    paint.style = Paint.Style.STROKE
    // The stroke is centred on the view's edges, so half of borderWidth lies outside the bounds;
    // corners reuse the card radius.
    cv.drawRoundRect(0f, 0f, this.width.toFloat(), this.height.toFloat(),
      radius, radius, paint)
  }
}
