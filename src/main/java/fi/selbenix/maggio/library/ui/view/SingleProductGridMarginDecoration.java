/*
 * Gives every RecyclerView item right and bottom offsets equal to the grid spacing dimension, with
 * none on the left or top, so neighbouring cells are separated by one spacing width.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import fi.joroistenlehti.R;

/**
 * Applies margin to RecyclerView inner cells. The margin is specified by
 * m_recycler_grid_view_spacing dimension size.
 */
public class SingleProductGridMarginDecoration extends RecyclerView.ItemDecoration {

    private Context mContext;

    public SingleProductGridMarginDecoration(Context context) {
        mContext = context;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The dimension is read on each call, so the offset follows the current resources.
        int singleMargin = mContext.getResources().getDimensionPixelSize(R.dimen.m_recycler_grid_view_spacing);
        outRect.set(0, 0, singleMargin, singleMargin);
    }
}
