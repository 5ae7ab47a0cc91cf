package fi.selbenix.maggio.library.ui.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid layout manager that picks its span count from the current width so no column is wider than
 * the configured maximum, with at least two columns.
 */
public class DynamicColumnsGridLayoutManager extends GridLayoutManager {
    private static final int MIN_NUM_COLUMNS = 2;

    private int mMaxColumnWidth = 0;

    public DynamicColumnsGridLayoutManager(final Context context) {
        super(context, MIN_NUM_COLUMNS);
    }

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler,
                                 final RecyclerView.State state) {
        // Span count is recomputed on every layout pass so a width change takes effect before
        // children are placed.
        updateSpanCount();
        super.onLayoutChildren(recycler, state);
    }

    private void updateSpanCount() {
        // Zero means no maximum was set, so the minimum of two columns is used.
        if(mMaxColumnWidth == 0) {
            setSpanCount(MIN_NUM_COLUMNS);
        } else {
            // Divide by the maximum desired width, rounding upwards to the nearest integer so
            // we get columns that are no wider than the prescribed maximum width. The result
            // will be at least 2.
            int nColumns = (int)Math.ceil((float)getWidth() / (float)mMaxColumnWidth);
            // Example: width 1000 px, max 300 px gives ceil(3.33) = 4 columns; width 400 px gives
            // 2.
            setSpanCount(Math.max(MIN_NUM_COLUMNS, nColumns));
        }
    }

    /**
     * Width is in pixels, the same unit getWidth() returns; 0 switches back to the fixed two
     * columns.
     */
    public void setMaxColumnWidth(final int width) {
        mMaxColumnWidth = width;
    }
}
