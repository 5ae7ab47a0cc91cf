/*
 * Renders a titled group of editorial picks as a grid whose column count follows the available
 * width. Once inflation finishes, the title and grid views are looked up. setEditorialPickGroup
 * then fills the grid with one inflated item per pick and forwards taps to clickItemListener.
 * Column and row counts are recomputed both when a group is set and before every measure pass,
 * because measuredWidth is still 0 before the first measure.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.gridlayout.widget.GridLayout
import fi.joroistenlehti.R
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.editorialpicks.EditorialPick
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksGroup
import fi.selbenix.maggio.library.ui.ImageLoading
import kotlin.math.ceil

class EditorialPicksGroupView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Called with the tapped pick; while null, taps do nothing.
     */
    var clickItemListener: ((EditorialPick) -> Unit)? = null

    /**
     * These stay null until onFinishInflate runs, so every use goes through a safe call.
     */
    private var titleView: TextView? = null
    private var gridLayout: GridLayout? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        titleView = findViewById(R.id.m_group_separator_text)
        gridLayout = findViewById(R.id.m_editorial_picks_group_grid)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val childCount = gridLayout?.childCount ?: 0
        // Uses the grid's current child count, so the row count fits the items already added.
        calculateColumnsAndRows(View.MeasureSpec.getSize(widthMeasureSpec), childCount)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun calculateColumnsAndRows(width: Int, itemCount: Int) {
        val widthDp = Helpers.convertPixelsToDp(context, width.toFloat())
        // Divides the width in dp by 320 and rounds up, with a floor of 2 columns: 700 dp gives
        // ceil(2.19) = 3 columns, and 500 dp gives 2.
        val columnCount = Math.max(MIN_NUM_COLUMNS, Math.ceil((widthDp / MAX_ITEM_WIDTH_DP).toDouble()).toInt())
        // Rows round up as well: 7 items in 3 columns need 3 rows.
        val rowCount = ceil(itemCount.toFloat() / columnCount).toInt()
        gridLayout?.columnCount = columnCount
        gridLayout?.rowCount = rowCount
    }

    fun setEditorialPickGroup(editorialPicksGroup: EditorialPicksGroup) {
        titleView?.text = editorialPicksGroup.title
        gridLayout?.removeAllViews()
        // Before the first measure, a width of 0 gives the minimum of 2 columns; the next
        // onMeasure recomputes the counts with the real width.
        calculateColumnsAndRows(measuredWidth, editorialPicksGroup.items.size)

        val layoutInflater = LayoutInflater.from(context)

        editorialPicksGroup.items.forEachIndexed { index, editorialPick ->
            val editorialPickView = layoutInflater.inflate(R.layout.m_editorial_pick, gridLayout, false)
            val nameTextView: TextView = editorialPickView.findViewById(R.id.m_name)
            val imageView: ImageView = editorialPickView.findViewById(R.id.m_image)

            nameTextView.text = editorialPick.headline
            ImageLoading.loadImageWithPlaceholders(editorialPick.imageUrl, imageView)
            editorialPickView.setOnClickListener {
                clickItemListener?.invoke(editorialPick)
            }

            // Adding at the loop index keeps the grid order equal to the order of the picks.
            gridLayout?.addView(editorialPickView, index)
        }
    }
}
