/*
 * Shows a row of equally weighted, borderless buttons with divider drawables between them, and
 * draws an underline beneath the selected one. setToggleButtons must run first to create the
 * buttons. Clicks and setSelected both go through onClick, which updates mSelected, notifies the
 * listener only when the selection actually changes, and redraws. onDraw sizes the underline from
 * the selected title's text width plus padding on each side.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import fi.joroistenlehti.R;
import fi.selbenix.common.Helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal row of toggle buttons, one of which is selected at a time. The selected
 * button is marked with an underline indicator.
 */
public class MultiToggle extends LinearLayout implements View.OnClickListener {
    private static final int TITLES_TEXT_COLOR = 0xFF595959;
    private static final float TITLES_TEXT_SIZE = 16f;
    private static final float DIVIDER_PADDING = 14f;
    private static final float SELECTED_INDICATOR_HEIGHT = 1f;
    private static final float SELECTED_INDICATOR_PADDING = 18; // dip
    private static final int SELECTED_INDICATOR_DEFAULT_COLOR = TITLES_TEXT_COLOR;

    /**
     * Index into mButtons; it starts at 0 and is not reset by setToggleButtons, so onDraw skips
     * the underline when it points past the current buttons.
     */
    private int mSelected = 0;
    private final List<Button> mButtons = new ArrayList<>();
    private SelectionListener mSelectionListener;
    private final Paint mSelectedIndicatorPaint;

    public MultiToggle(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSelectedIndicatorPaint = new Paint();
        mSelectedIndicatorPaint.setColor(SELECTED_INDICATOR_DEFAULT_COLOR);

        // Dividers appear only between buttons, inset by 14 dp scaled with the density.
        setShowDividers(SHOW_DIVIDER_MIDDLE);
        setDividerDrawable(getContext().getDrawable(R.drawable.m_multi_toggle_separator));
        setDividerPadding(Math.round(DIVIDER_PADDING * getResources().getDisplayMetrics().density));
    }

    @Override
    public void onClick(View view) {
        for (int i = 0; i < mButtons.size(); ++i) {
            Button button = mButtons.get(i);
            // Clicking the button that is already selected changes nothing, but the view still
            // redraws.
            boolean selectionChange = button == view && mSelected != i;
            if (selectionChange) {
                mSelected = i;
                if (mSelectionListener != null) {
                    mSelectionListener.onSelectionChanged(i);
                }
            }
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mSelected >= mButtons.size()) {
            return;
        }

        // Calculate the width of the selected button text with padding
        Button currentButton = mButtons.get(mSelected);
        // The paint's text size is in pixels, so the measured width is scaled by the density.
        // Example: at density 2, a title measuring 40 gives 80, plus 2 x 18 x 2 = 72 of padding,
        // for a 152 px underline.
        mSelectedIndicatorPaint.setTextSize(TITLES_TEXT_SIZE);
        float textLength = Math.round(mSelectedIndicatorPaint.measureText(currentButton.getText().toString()) * getResources().getDisplayMetrics().density);
        float underlineLength = textLength + (SELECTED_INDICATOR_PADDING * 2 * getResources().getDisplayMetrics().density);

        // Calculate the correct position for underline
        float startPadding = (currentButton.getWidth() - underlineLength) / 2;
        float leftX = startPadding + currentButton.getLeft();
        float rightX = leftX + underlineLength;
        // The line is 1 dp thick, drawn along the bottom edge of this view.
        float Y = getResources().getDisplayMetrics().density * SELECTED_INDICATOR_HEIGHT;
        canvas.drawRect(leftX, getHeight() - Y, rightX, getHeight(), mSelectedIndicatorPaint);
    }

    public void setSelected(int index) {
        // Indexes outside the current buttons are ignored.
        if (index >= 0 && index < mButtons.size()) onClick(mButtons.get(index));
    }

    public void setSelectedIndicatorColor(int color) {
        mSelectedIndicatorPaint.setColor(color);
        invalidate();
    }

    /**
     * Creates the toggle buttons based on the given button titles.
     * 
     * @param buttonTitles The titles of the individual toggles.
     */
    public void setToggleButtons(String... buttonTitles) {

        // Remove old buttons if present
        if (mButtons.size() > 0) {
            ViewGroup parent = (ViewGroup) mButtons.get(0).getParent();
            for (Button b : mButtons) {
                parent.removeView(b);
            }
            mButtons.clear();
        }

        // Create buttons for each tab title
        if (buttonTitles.length == 0) {
            // The empty check comes after the old buttons are removed, so an empty call leaves the
            // toggle with no buttons before throwing.
            throw new IllegalStateException("Title list cannot be empty.");
        }
        for (String title : buttonTitles) {
            Button button = new Button(getContext());
            button.setBackgroundColor(0);
            button.setTextColor(TITLES_TEXT_COLOR);
            button.setTextSize(TITLES_TEXT_SIZE);
            // Each button gets an equal weight share of the row and a minimum width of 150 dp.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f / buttonTitles.length);
            params.gravity = Gravity.CENTER;

            button.setLayoutParams(params);
            button.setText(title);
            button.setPadding(0, 0, 0, 0);
            button.setOnClickListener(this);
            button.setMinimumWidth((int) Helpers.convertDpToPixels(getContext(), 150));
            addView(button);
            mButtons.add(button);
        }
        invalidate();
    }

    public void setTypeFace(Typeface typeFace, float textSize) {
        // Only existing buttons change, so call this after setToggleButtons.
        for (Button button : mButtons) {
            button.setTypeface(typeFace);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    public void setSelectionListener(SelectionListener listener) {
        mSelectionListener = listener;
    }

    /**
     * Receives the new index each time the selection changes, whether from a click or from
     * setSelected.
     */
    public interface SelectionListener {
        void onSelectionChanged(int index);
    }
}
