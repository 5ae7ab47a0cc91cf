/*
 * Stand-in for androidx.percentlayout.widget.PercentRelativeLayout, which is not served (see the
 * README). A plain RelativeLayout whose children's layout params carry a PercentLayoutInfo; a
 * child with an aspect ratio and a zero width or height gets that side from the other one while
 * measuring. Percent attributes in layout XML are not read.
 */
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class PercentRelativeLayout extends RelativeLayout {

    public PercentRelativeLayout(Context context) {
        super(context);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // The library reads the percent attributes from attrs into this info. Here its aspectRatio
        // stays 0, so XML alone never triggers the ratio step in onMeasure.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return new LayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int[] widths = new int[count];
        int[] heights = new int[count];
        for (int i = 0; i < count; i++) {
            ViewGroup.LayoutParams params = getChildAt(i).getLayoutParams();
            widths[i] = params.width;
            heights[i] = params.height;
            if (params instanceof LayoutParams) {
                float ratio = ((LayoutParams) params).getPercentLayoutInfo().aspectRatio;
                if (ratio > 0 && params.width == 0 && params.height > 0) {
                    params.width = Math.round(params.height * ratio);
                } else if (ratio > 0 && params.height == 0 && params.width > 0) {
                    params.height = Math.round(params.width / ratio);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The sizes given by the ratio hold for this pass only.
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.getLayoutParams().width = widths[i];
            child.getLayoutParams().height = heights[i];
        }
    }

    public static class LayoutParams extends RelativeLayout.LayoutParams {
        private final PercentLayoutInfo percentLayoutInfo = new PercentLayoutInfo();

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public PercentLayoutInfo getPercentLayoutInfo() {
            return percentLayoutInfo;
        }
    }

    /**
     * The child's wished proportions; only the aspect ratio (width / height) is used.
     */
    public static class PercentLayoutInfo {
        public float aspectRatio;
    }
}
