/*
 * Static view helpers: reading the theme's action bar height, estimating wrapped text height by
 * counting lines, and smooth-scrolling a RecyclerView back to its first item.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

object UIUtils {

    @JvmStatic
    fun actionBarHeight(context: Context): Int {
        val styledAttributes = context.theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
        // Falls back to 0 when the theme has no actionBarSize; the value is read before recycle
        // because the array must not be used after that.
        val actionBarSize = styledAttributes.getDimension(0, 0f)
        styledAttributes.recycle()
        return actionBarSize.toInt()
    }

    @JvmStatic
    fun getTextHeight(text: String, maxWidth: Int, textSize: Float, typeface: Typeface?): Int {
        val paint = TextPaint(
            Paint.ANTI_ALIAS_FLAG
                    or Paint.SUBPIXEL_TEXT_FLAG
        )
        paint.textSize = textSize
        paint.typeface = typeface

        val textLength = text.length

        var numberOfLines = 0
        var i = 0
        // Each pass asks how many characters fit in maxWidth starting at i and counts one line;
        // with 25 characters and 10 fitting per line, i goes 0, 10, 20, 25, giving 3 lines.
        while (i < textLength - 1) {
            val measuredWidth = paint.breakText(
                text,
                i,
                textLength,
                true,
                maxWidth.toFloat(),
                null //the widths of each character
            )
            i += measuredWidth
            numberOfLines++

            // breakText can return 0, which would never advance the loop,
            // so stop counting lines then.
            if (measuredWidth == 0) {
                break
            }
        }

        // Lines times fontSpacing, rounded up: 3 lines at 18.5 px give 55.5, returned as 56.
        val textHeight = numberOfLines * paint.fontSpacing
        return Math.ceil(textHeight.toDouble()).toInt()
    }

    @JvmStatic
    fun scrollRecyclerViewToTop(recyclerView: RecyclerView?) {
        if (recyclerView == null) {
            return
        }

        // If the first attached child sits beyond three times the attached child count, the list
        // first jumps to that position; with 10 children and the first at 200, it jumps to 30 so
        // the animation covers only a short distance.
        if (recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0)) > recyclerView.childCount * 3) {
            recyclerView.scrollToPosition(recyclerView.childCount * 3)
        }

        val smoothScroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun getVerticalSnapPreference(): Int {
                // SNAP_TO_START aligns item 0 with the top edge rather than stopping once it is
                // merely visible.
                return SNAP_TO_START
            }
        }
        smoothScroller.targetPosition = 0

        // Without a layout manager nothing scrolls.
        recyclerView.layoutManager?.startSmoothScroll(smoothScroller)
    }
}
