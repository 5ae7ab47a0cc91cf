/*
 * Draws a tab bar for a ViewPager whose tabs are split into left, center and right groups. Only
 * the center group scrolls horizontally, and gradient overlays fade its edges. setTheme stores
 * styles and colors, setTabTitleProvider supplies each page's title view and group, and
 * setViewPager then builds the tab views from the pager's adapter. An internal page-change
 * listener records the selected index and scroll offset, recolors titles and invalidates, and
 * onDraw lays out a colored underline view that slides between tabs as the pager scrolls. Tab
 * clicks map a view back to its flat index (left, then center, then right) and switch the pager to
 * that page.
 */
package fi.selbenix.maggio.library.ui.tabs;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.Mutable;
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener;
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to the user's scroll progress.
 * <p>
 * To use the component, simply add it to your view hierarchy. Then in your
 * {@link android.app.Activity} or Fragment call
 * {@link #setViewPager(ViewPager)} providing it the ViewPager this layout is being used for.
 * <p>
 * The color of the indicator line underneath the currently selected tab is provided by the
 * {@link SimpleTabColorizer} class and its {@link
 * SlidingTabLayout.SimpleTabColorizer#getIndicatorColor(int)} method, using the colors of the TabNavigatorTheme.
 * <p>
 * The tab titles can be customized by supplying a {@link TabTitleProvider}.
 */
public class SlidingTabLayout extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener, TabNavigator {
    /**
     * Duration in milliseconds shared by the center-strip scroll animation and the underline
     * animation.
     */
    private static final int ANIMATION_DURATION = 250;
    /**
     * Dip sizes below are multiplied by screen density before use as pixel paddings and gradient
     * widths.
     */
    private static final int TAB_VIEW_HORIZONTAL_PADDING_DIPS = 16;
    private static final int TAB_VIEW_HORIZONTAL_SPACING_DIPS = 20;
    private static final int TAB_VIEW_GRADIENT_WIDTH_DIPS = 8;

    private final LinearLayout mTabGroupLeft;
    private final FrameLayout mTabGroupCenterContainer;
    private final LinearLayout mTabGroupRight;
    private final LinearLayout mTabGroupCenter;
    private final HorizontalScrollView mTabGroupCenterScrollView;
    private final View mGradientLeft;
    private final View mGradientRight;
    /**
     * Scratch buffer for a title's left and right edges, reused by onDraw so no array is allocated
     * per frame; getTitlePositionInWindow and clampCoordinatesInsideCenterView both write into it.
     */
    private final int[] mOnDrawTempCoordinates = new int[2];
    /**
     * The underline views have no drawing of their own; onDraw and animateIndicator position them
     * with layout() and color them with setBackgroundColor.
     */
    private final View mIndicatorView;
    private final View mIndicatorBackgroundView;
    private final SimpleTabColorizer mTabColorizer;
    /**
     * Client listener; the internal pager listener forwards every page callback to it after
     * updating this layout.
     */
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    public TapToScrollToTopListener mTapToScrollToTopListener;
    private ViewPager mViewPager;
    private TextViewStyle mSelectedItemTitleStyle;
    private TextViewStyle mUnselectedItemTitleStyle;

    private float mTopVerticalTabPadding;
    private float mBottomVerticalTabPadding;

    /**
     * Page the pager reports scrolling from in onPageScrolled, used as the flat tab index where
     * the underline starts.
     */
    private int mSelectedScrollIndex;
    /**
     * Fraction from 0 to 1 of the way from mSelectedScrollIndex toward the next tab, as reported
     * by onPageScrolled.
     */
    private float mSelectionOffset;
    /**
     * Page last delivered to onPageSelected; decides which title gets the selected style and which
     * group the underline belongs to.
     */
    private int mSelectedIndex;
    /**
     * Subtracted directly from the bar height in onDraw and animateIndicator to place the
     * underline's top edge.
     */
    private float mSelectedIndicatorThickness;
    /**
     * Color of the full-width strip behind the underline; 0 until setTheme runs.
     */
    private int mIndicatorBackgroundColor = 0;
    private TabTitleProvider mTabTitleProvider;
    /**
     * Set by a click on a tab in a different group than the selected one and cleared when the
     * pager reports idle; while it is set, onDraw leaves the underline alone and onPageSelected
     * animates it instead.
     */
    private boolean mInterGroupTabClick;

    /**
     * Callback for runOnAllTabGroups, which passes each group in left, center, right order.
     */
    public interface ViewGroupRunnable {
        void run(ViewGroup viewGroup);
    }

    /**
     * Callback for runOnAllTabItemViews, which passes each tab view with its flat index across all
     * groups.
     */
    public interface ViewIndexRunnable {
        void run(View view, int index);
    }

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("RtlHardcoded")
    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Builds one horizontal row: left group, weighted center container, right group. The row
        // is added first, so the indicator views added later draw over it.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(linearLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mTabGroupLeft = new LinearLayout(context);
        mTabGroupLeft.setOrientation(LinearLayout.HORIZONTAL);
        mTabGroupLeft.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.addView(mTabGroupLeft, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        mTabGroupCenterContainer = new FrameLayout(context);
        // Weight 1 lets the center container take whatever width the two wrap-content side groups
        // leave.
        mTabGroupCenterContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
        linearLayout.addView(mTabGroupCenterContainer);

        mTabGroupRight = new LinearLayout(context);
        mTabGroupRight.setOrientation(LinearLayout.HORIZONTAL);
        mTabGroupRight.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.addView(mTabGroupRight, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // The center group lives inside a HorizontalScrollView, so its children's edges are in
        // scroll-content coordinates and must be shifted by scrollX before comparing them with the
        // side groups.
        mTabGroupCenter = new LinearLayout(context);
        mTabGroupCenter.setGravity(Gravity.CENTER_VERTICAL);
        mTabGroupCenterScrollView = new HorizontalScrollView(context);
        mTabGroupCenterScrollView.setHorizontalScrollBarEnabled(false);
        mTabGroupCenterScrollView.addView(mTabGroupCenter, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        mTabGroupCenterContainer.addView(mTabGroupCenterScrollView);
        mTabGroupCenterScrollView.setLayoutParams(layoutParams);

        // The gradient overlays start with height 0, and onLayout stretches them to the center
        // container's height; they are added after the scroll view so they draw over its edges.
        int gradientWidthPx = (int) Helpers.convertDpToPixels(context, TAB_VIEW_GRADIENT_WIDTH_DIPS);
        mGradientLeft = new View(context);
        FrameLayout.LayoutParams left = new FrameLayout.LayoutParams(gradientWidthPx, 0);
        left.gravity = Gravity.LEFT;
        mGradientLeft.setLayoutParams(left);
        mTabGroupCenterContainer.addView(mGradientLeft);

        mGradientRight = new View(context);
        FrameLayout.LayoutParams right = new FrameLayout.LayoutParams(gradientWidthPx, 0);
        right.gravity = Gravity.RIGHT;
        mGradientRight.setLayoutParams(right);
        mTabGroupCenterContainer.addView(mGradientRight);

        // Both indicator views start at 0x0 and are positioned in onDraw; the indicator is added
        // last, so it draws above its background strip.
        mIndicatorBackgroundView = new View(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
        mIndicatorBackgroundView.setLayoutParams(params);
        addView(mIndicatorBackgroundView);

        mIndicatorView = new View(context);
        params = new ViewGroup.LayoutParams(0, 0);
        mIndicatorView.setLayoutParams(params);
        addView(mIndicatorView);

        mTabColorizer = new SimpleTabColorizer();
    }

    /**
     * @param position       The currently selected tab
     */
    private void updateTitlesStyle(final int position) {
        // Gives the title whose flat index equals position the selected style and every other
        // title the unselected style. Text views get color, typeface and size; image views get
        // only the color as a SRC_ATOP filter; other view types are left unchanged. Both styles
        // must already have been set by setTheme.
        runOnAllTabItemViews((View view, int index) -> {
            final boolean isSelectedItem = index == position;
            int color = (isSelectedItem ? mSelectedItemTitleStyle : mUnselectedItemTitleStyle).getColor().colorForCurrentTheme(view.getContext());

            if (TextView.class.isInstance(view)) {
                Typeface typeface = (isSelectedItem ? mSelectedItemTitleStyle : mUnselectedItemTitleStyle).getTypeface();
                Float textSize = (isSelectedItem ? mSelectedItemTitleStyle : mUnselectedItemTitleStyle).getTextSizeSP();
                TextView titleView = (TextView) view;
                titleView.setTextColor(color);
                titleView.setTypeface(typeface);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            } else if (ImageView.class.isInstance(view)) {
                ImageView imageView = (ImageView) view;
                imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        });
    }

    @Override
    public void setTheme(TabNavigatorTheme theme) {
        // Only stores values: title views that already exist are not restyled until
        // refreshTitleColors or setViewPager runs, and the vertical tab paddings take effect only
        // when populateTabStrip rebuilds the tabs.
        setBackgroundColor(theme.getBackgroundColor());
        mTabColorizer.setIndicatorColors(theme.getSelectedIndicatorColor());
        setBackgroundColor(theme.getBackgroundColor());
        updateGradients(theme.getBackgroundColor());
        mSelectedIndicatorThickness = theme.getSelectedIndicatorThickness();
        mSelectedItemTitleStyle = theme.getSelectedItemTitleStyle();
        mUnselectedItemTitleStyle = theme.getUnselectedItemTitleStyle();
        mIndicatorBackgroundColor = theme.getSelectionViewBackgroundColor();
        mTopVerticalTabPadding = theme.getTabBarViewTopPadding();
        mBottomVerticalTabPadding = theme.getTabBarViewBottomPadding();
        invalidate();
    }

    /**
     * Restyles all titles for mSelectedIndex and schedules a redraw so the underline is
     * recomputed.
     */
    public void refreshTitleColors() {
        updateTitlesStyle(mSelectedIndex);
        invalidate();
    }

    /**
     * Maps a flat index onto the groups in left, center, right order. With 2 left and 3 center
     * tabs, index 4 is center child 2 and index 5 is right child 0. An index outside every group
     * yields null from getChildAt.
     */
    private View getTabBarChildAt(final int index) {
        int leftChildCount = mTabGroupLeft.getChildCount();
        int centerChildCount = mTabGroupCenter.getChildCount();

        if (index < leftChildCount) {
            return mTabGroupLeft.getChildAt(index);
        } else if (index >= leftChildCount && index < (leftChildCount + centerChildCount)) {
            return mTabGroupCenter.getChildAt(index - leftChildCount);
        } else {
            return mTabGroupRight.getChildAt(index - leftChildCount - centerChildCount);
        }
    }

    /**
     * Sums the child counts of the three groups; the running total lives in a Mutable because a
     * lambda cannot assign a local variable.
     */
    private int getTabGroupChildCount() {
        Mutable<Integer> tabGroupChildCount = new Mutable<>(0);
        runOnAllTabGroups((ViewGroup viewGroup) -> tabGroupChildCount.setValue(tabGroupChildCount.getValue() + viewGroup.getChildCount()));
        return tabGroupChildCount.getValue();
    }

    /**
     * Get the viewgroup or container of the title view
     *
     * @param view The title view
     * @return The viewgroup / container that contains the title view or null
     */
    @Nullable
    private View getContainerForTitleView(final View view) {
        // Finds the group that directly holds the view, but reports the fixed center container for
        // center tabs, because its getLeft is in the same row coordinates as the side groups. The
        // search stops after the first match and returns null when no group holds the view.
        Mutable<View> containerView = new Mutable<>();
        runOnAllTabGroups((ViewGroup viewGroup) -> {
            if (containerView.getValue() != null) {
                return;
            }
            for (int j = 0; j < viewGroup.getChildCount(); j++) {
                if (view == viewGroup.getChildAt(j)) {
                    if (viewGroup == mTabGroupCenter) {
                        containerView.setValue(mTabGroupCenterContainer);
                    } else {
                        containerView.setValue(viewGroup);
                    }
                    break;
                }
            }
        });
        return containerView.getValue();
    }

    /**
     * Get a children view position, taking into account which viewgroup the child view is in and the viewgroup horizontal position in the window.
     * This will handle the center tab viewgroup which is scrollable. We do not scroll the left and right viewgroups.
     *
     * @param view   The final view to search for
     * @param coords The array to receive coords
     */
    private void getTitlePositionInWindow(final View view, final int[] coords) {
        // get container (viewgroup) this title view resides in
        View containerView = getContainerForTitleView(view);

        // Leaves coords untouched when the view belongs to no group, so callers keep whatever the
        // array held before.
        if (containerView == null) {
            Log.warn("No container found for view: " + view);
            return;
        }

        // get the current view left position in window, without taking into consideration the scrolling
        int zeroBasedViewLeft = containerView.getLeft();
        if (containerView == mTabGroupCenterContainer) {
            // taking into consideration the scrolling
            zeroBasedViewLeft = zeroBasedViewLeft - mTabGroupCenterScrollView.getScrollX();
        }

        // Uses the view's content edges, excluding horizontal padding. Example: container left
        // 120, scrollX 40, view left 300, width 100 and padding 16 on each side give 396 and 464.
        coords[0] = zeroBasedViewLeft + view.getLeft() + view.getPaddingLeft();
        coords[1] = zeroBasedViewLeft + view.getLeft() + view.getWidth() - view.getPaddingRight();
    }

    /**
     * @param position The tab to scroll into view
     */
    private void scrollToTab(final int position) {
        // Both checks below use the pager position as a flat tab index.
        if (mTabTitleProvider == null) {
            throw new IllegalStateException("Tab title provider not set");
        }
        int centerChildCount = mTabGroupCenter.getChildCount();
        TabGroup tabGroup = mTabTitleProvider.getTabGroup(position);
        // Only center tabs are scrolled; side groups never scroll. The check bounds position by the
        // left and center counts, so this relies on the pager position and the flat index only lining up
        // when groups are filled in left, center, right order.
        if (centerChildCount == 0 || position < 0 || position >= mTabGroupLeft.getChildCount() + centerChildCount || tabGroup != TabGroup.TAB_GROUP_CENTER) {
            return;
        }
        View selectedTitle = getTabBarChildAt(position);
        if (selectedTitle == null) {
            return;
        }
        // Scrolls only when the title extends past either edge of the visible window, which spans
        // scrollX to scrollX plus the scroll view's width.
        boolean shouldScroll = selectedTitle.getRight() > mTabGroupCenterScrollView.getScrollX() + mTabGroupCenterScrollView.getWidth();
        shouldScroll |= selectedTitle.getLeft() < mTabGroupCenterScrollView.getScrollX();
        if (shouldScroll) {
            // scroll the item in the center
            int targetScrollX = selectedTitle.getLeft() - mTabGroupCenterScrollView.getWidth() / 2 + selectedTitle.getWidth() / 2;
            // Example: a title at left 500 with width 100 in a 300-wide scroll view gives 500 -
            // 150 + 50 = 400, which centers the title. The scroll view's scrollX is animated with
            // deceleration, and each scroll step reaches onScrollChanged, which redraws the
            // underline.
            ObjectAnimator animator = ObjectAnimator.ofInt(mTabGroupCenterScrollView, "scrollX", targetScrollX);
            animator.setDuration(ANIMATION_DURATION);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        }
    }

    @Override
    public void setViewPager(final ViewPager viewPager) {
        // Clears the old tabs first, so repeated calls rebuild the bar instead of appending. The
        // internal listener is added only when the pager differs from the current one, so calling
        // again with the same pager registers no second listener. populateTabStrip throws without
        // a title provider or adapter and reads the unselected title style, so setTheme and
        // setTabTitleProvider must be called first.
        runOnAllTabGroups(ViewGroup::removeAllViews);
        if (viewPager != mViewPager) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            mViewPager = viewPager;
        }

        populateTabStrip();
    }

    private void runOnAllTabGroups(ViewGroupRunnable viewGroupRunnable) {
        // This fixed order defines the flat tab indexes used throughout the class.
        ViewGroup[] viewGroups = {mTabGroupLeft, mTabGroupCenter, mTabGroupRight};
        for (ViewGroup viewGroup : viewGroups) {
            viewGroupRunnable.run(viewGroup);
        }
    }

    private void runOnAllTabItemViews(ViewIndexRunnable viewIndexRunnable) {
        // The counter continues across groups, so the first center tab's index equals the left
        // group's child count.
        Mutable<Integer> viewIndex = new Mutable<>(0);
        runOnAllTabGroups((ViewGroup viewGroup) -> {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                viewIndexRunnable.run(viewGroup.getChildAt(i), viewIndex.getValue());
                viewIndex.setValue(viewIndex.getValue() + 1);
            }
        });
    }

    private void populateTabStrip() {
        final PagerAdapter pagerAdapter = mViewPager.getAdapter();
        final TabClickListener tabClickListener = new TabClickListener();

        if (mTabTitleProvider == null) {
            throw new IllegalStateException("TabTitleProvider has not been set");
        }
        if (pagerAdapter == null) {
            throw new IllegalStateException("View pages must be properly initialized");
        }
        int totalViewPagerItems = pagerAdapter.getCount();
        boolean sideTabGroupsHaveItems = false;

        // Theme paddings are multiplied by screen density and truncated; for example, 4 at density
        // 2.5 gives 10 pixels.
        int topTabPixels = (int) (mTopVerticalTabPadding * getResources().getDisplayMetrics().density);
        int bottomTabPixels = (int) (mBottomVerticalTabPadding * getResources().getDisplayMetrics().density);

        // Each pager page gets one title view from the provider and is placed in the group the
        // provider names; a group that matches none of the three cases adds no view.
        for (int i = 0; i < totalViewPagerItems; i++) {
            View tabView = mTabTitleProvider.getTitleView(i);
            // First and last are judged over the whole pager, so only page 0 and the final page
            // get the wider outer padding in adjustTitleView.
            final boolean isFirst = i == 0;
            final boolean isLast = i == totalViewPagerItems - 1;
            adjustTitleView(tabView, isFirst, isLast);

            if (TextView.class.isInstance(tabView)) {
                TextView titleView = (TextView) tabView;
                titleView.setText(pagerAdapter.getPageTitle(i));
            }

            tabView.setOnClickListener(tabClickListener);
            // Replaces the zero top and bottom padding set by adjustTitleView and keeps its
            // horizontal padding.
            tabView.setPadding(tabView.getPaddingLeft(), topTabPixels, tabView.getPaddingRight(), bottomTabPixels);

            switch (mTabTitleProvider.getTabGroup(i)) {
                case TAB_GROUP_LEFT:
                    mTabGroupLeft.addView(tabView);
                    sideTabGroupsHaveItems = true;
                    break;
                case TAB_GROUP_CENTER:
                    mTabGroupCenter.addView(tabView);
                    break;
                case TAB_GROUP_RIGHT:
                    mTabGroupRight.addView(tabView);
                    sideTabGroupsHaveItems = true;
                    break;
                default:
                    break;
            }
        }

        // the center container fills the bar height only when the side groups contain tabs
        LinearLayout.LayoutParams tabGroupCenterContainerLayoutParams = (LinearLayout.LayoutParams) mTabGroupCenterContainer.getLayoutParams();
        if (sideTabGroupsHaveItems) {
            tabGroupCenterContainerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            tabGroupCenterContainerLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        mTabGroupCenterContainer.setLayoutParams(tabGroupCenterContainerLayoutParams);

        // Uses the mSelectedIndex carried over from before the rebuild to choose the selected
        // title.
        refreshTitleColors();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listens for scrolls anywhere in the view tree, including the center scroll view, so the
        // underline is redrawn; then brings the current page's tab into view.
        getViewTreeObserver().addOnScrollChangedListener(this);
        if(mViewPager != null){
            scrollToTab(mViewPager.getCurrentItem());
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregisters from the view tree, pairing with the registration in onAttachedToWindow.
        getViewTreeObserver().removeOnScrollChangedListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only when the layout changed are the gradients set to the center container's height and
        // laid out immediately, because their params started at height 0.
        int height = mTabGroupCenterContainer.getHeight();
        if (changed) {
            mGradientLeft.getLayoutParams().height = height;
            mGradientLeft.layout(mGradientLeft.getLeft(), mGradientLeft.getTop(), mGradientLeft.getRight(), mGradientLeft.getTop() + height);
            mGradientRight.getLayoutParams().height = height;
            mGradientRight.layout(mGradientRight.getLeft(), mGradientRight.getTop(), mGradientRight.getRight(), mGradientRight.getTop() + height);
        }
    }

    @Override
    public void onDraw(final Canvas canvas) {
        if (mTabTitleProvider == null) {
            // just mute drawing until Tab titles are provided
            return;
        }

        if (mInterGroupTabClick) {
            // do not execute this method if this call is due to a change between tab groups
            return;
        }

        final int height = getHeight();
        final int tabGroupChildCount = getTabGroupChildCount();

        // Draws nothing when there are no tabs or the scroll index lies past the last tab.
        if (tabGroupChildCount == 0 || mSelectedScrollIndex >= tabGroupChildCount) {
            return;
        }

        View selectedTitle = getTabBarChildAt(mSelectedScrollIndex);
        if (selectedTitle == null) {
            throw new IllegalStateException("title is null");
        }

        // Thick colored underline below the current selection

        int left = -1;
        int right = -1;
        // The starting color comes from the colorizer for the tab being scrolled from.
        int color = mTabColorizer.getIndicatorColor(mSelectedScrollIndex);

        // Gets the edges of the tab being scrolled from; the scratch array is overwritten again
        // below for the next tab.
        getTitlePositionInWindow(selectedTitle, mOnDrawTempCoordinates);

        left = mOnDrawTempCoordinates[0];
        right = mOnDrawTempCoordinates[1];

        // Group of the selected page, not of the scrolled-from tab; the two can differ while the
        // user drags backwards.
        TabGroup selectedGroup = mTabTitleProvider.getTabGroup(mSelectedIndex);

        // -1 means no next tab is involved; the group choice further down depends on it.
        int nextTitleIndex = -1;
        // While scrolling, move the indicator towards the next title view,
        // limiting the offsets when moving between tab groups
        if (mSelectionOffset > 0f && mSelectedScrollIndex < tabGroupChildCount - 1){
            nextTitleIndex = mSelectedScrollIndex + 1;
            int nextColor = mTabColorizer.getIndicatorColor(nextTitleIndex);

            // Mixes toward the next tab's color in proportion to the offset; equal colors skip the
            // blend.
            if (color != nextColor) {
                color = blendColors(nextColor, color, mSelectionOffset);
            }

            View nextTitleView = getTabBarChildAt(nextTitleIndex);
            if(nextTitleView == null){
                throw new IllegalStateException("next title is null");
            }

            getTitlePositionInWindow(nextTitleView, mOnDrawTempCoordinates);
            int nextTitleLeft = mOnDrawTempCoordinates[0];
            int nextTitleRight = mOnDrawTempCoordinates[1];

            // when scrolling forward from the selected tab use the next title's group, otherwise the current one
            int indexToCheckForGroup = mSelectedScrollIndex >= mSelectedIndex ? nextTitleIndex : mSelectedScrollIndex;
            TabGroup nextTabGroup = mTabTitleProvider.getTabGroup(indexToCheckForGroup);

            if (selectedGroup == TabGroup.TAB_GROUP_LEFT && nextTabGroup == TabGroup.TAB_GROUP_CENTER
                    || selectedGroup == TabGroup.TAB_GROUP_CENTER && nextTabGroup == TabGroup.TAB_GROUP_LEFT) {
                // between left and center, limit the offsets to the left view
                nextTitleLeft = Math.max(nextTitleLeft, mTabGroupLeft.getRight());
                nextTitleRight = Math.max(nextTitleRight, mTabGroupLeft.getRight());

            } else if (selectedGroup == TabGroup.TAB_GROUP_CENTER && nextTabGroup == TabGroup.TAB_GROUP_RIGHT
                    || selectedGroup == TabGroup.TAB_GROUP_RIGHT && nextTabGroup == TabGroup.TAB_GROUP_CENTER) {
                // between center and right, limit the offsets to the right view
                left = Math.min(left, mTabGroupRight.getLeft());
                right = Math.min(right, mTabGroupRight.getLeft());
            }

            // Linear interpolation by the offset: a left edge of 100, a next left edge of 200 and
            // an offset of 0.25 give 125.
            left = (int) (mSelectionOffset * nextTitleLeft + (1.0f - mSelectionOffset) * left);
            right = (int) (mSelectionOffset * nextTitleRight + (1.0f - mSelectionOffset) * right);
        }

        // If we are scrolling towards the next group, use the next index group, otherwise use selected index group
        int calculateOffsetGroupIndex = nextTitleIndex == -1 || mSelectedScrollIndex < mSelectedIndex ? mSelectedScrollIndex : nextTitleIndex;
        TabGroup calculateOffsetGroup = mTabTitleProvider.getTabGroup(calculateOffsetGroupIndex);

        // When both the selected group and the governing group are center, the underline is
        // clipped to the gap between the side groups, so a partly scrolled-off center tab does not
        // draw under a side group.
        if (selectedGroup == TabGroup.TAB_GROUP_CENTER && calculateOffsetGroup == TabGroup.TAB_GROUP_CENTER) {
            clampCoordinatesInsideCenterView(mOnDrawTempCoordinates, left, right);
            left = mOnDrawTempCoordinates[0];
            right = mOnDrawTempCoordinates[1];
        }

        // first update  selected indicator and background indicator view
        mIndicatorBackgroundView.layout(0, (int) (height - mSelectedIndicatorThickness), getWidth(), getHeight());
        mIndicatorBackgroundView.setBackgroundColor(mIndicatorBackgroundColor);

        // The underline fills the bottom mSelectedIndicatorThickness of the bar between left and
        // right; it is positioned directly during each draw.
        mIndicatorView.layout(left, (int) (height - mSelectedIndicatorThickness), right, height);
        mIndicatorView.setBackgroundColor(color);

    }

    @Override
    public void onScrollChanged() {
        // Any scroll in the tree triggers a redraw, which recomputes the underline from the
        // current scroll position.
        invalidate();
    }

    private void clampCoordinatesInsideCenterView(int[] coords, final int left, final int right) {
        // keep the coordinates between the left and the right tab groups
        coords[0] = Math.max(left, mTabGroupLeft.getRight());
        coords[1] = Math.min(right, mTabGroupRight.getLeft());
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener}. When using {@link SlidingTabLayout} you are
     * required to set any {@link ViewPager.OnPageChangeListener} through this method. This is so
     * that the layout can update it's scroll position correctly.
     *
     * @param listener the listener for ViewPager page change events.
     * @see ViewPager#addOnPageChangeListener(ViewPager.OnPageChangeListener)
     */
    @Override
    public void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener) {
        // Only one client listener is kept; a new call replaces the previous one, and the internal
        // listener calls it after its own handling.
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Set the custom tab title provider.
     *
     * @param tabTitleProvider The tab title provider
     */
    @Override
    public void setTabTitleProvider(final TabTitleProvider tabTitleProvider) {
        // Must be set before setViewPager; while it is null, onDraw draws nothing and scrollToTab
        // and populateTabStrip throw.
        mTabTitleProvider = tabTitleProvider;
    }

    @Override
    public void setTapToScrollToTopListener(TapToScrollToTopListener tapToScrollToTopListener) {
        // Called by TabClickListener when the tab of the page already shown is tapped again.
        mTapToScrollToTopListener = tapToScrollToTopListener;
    }

    public static class SimpleTabColorizer {

        private int[] mIndicatorColors;

        private SimpleTabColorizer() {}

        public final int getIndicatorColor(final int position) {
            // Colors cycle by position: with two colors, tab 3 gets the second one, since 3 % 2 =
            // 1.
            return mIndicatorColors[position % mIndicatorColors.length];
        }

        public void setIndicatorColors(final int... colors) {
            mIndicatorColors = colors;
        }
    }

    /**
     * Set a gradient on top of the tabgroup view, to indicate there is more content to the sides, in the direction.
     *
     * @param color The color of the gradients
     */
    private void updateGradients(int color) {
        int startColor = color;
        // Keeps the RGB and zeroes the alpha byte, so each gradient fades from the bar color at
        // the outer edge to transparent toward the center content.
        int endColor = color & 0x00ffffff;
        mGradientLeft.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{startColor, endColor}));
        mGradientRight.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{endColor, startColor}));
    }

    private static int blendColors(int color1, int color2, float ratio) {
        // Mixes each channel linearly: ratio 0.25 with red 200 in color1 and red 100 in color2
        // gives 125. Alpha is dropped because Color.rgb returns an opaque color. onDraw passes the
        // next tab's color first, so ratio is the offset toward it.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private void adjustTitleView(final View view, final boolean isFirstOnGroup, final boolean isLastOnGroup) {
        // At density 2 the outer padding is 32 pixels, and a side facing another tab gets half of
        // the 40-pixel spacing, 20.
        int leftPaddingPx = (int) (TAB_VIEW_HORIZONTAL_PADDING_DIPS * getResources().getDisplayMetrics().density);
        int innerPaddingPx = (int) (TAB_VIEW_HORIZONTAL_SPACING_DIPS * getResources().getDisplayMetrics().density);
        int leftPaddingPxToUse = isFirstOnGroup ? leftPaddingPx : innerPaddingPx / 2;
        int rightPaddingPxToUse = isLastOnGroup ? leftPaddingPx : innerPaddingPx / 2;

        if (TextView.class.isInstance(view)) {
            final TextView titleView = (TextView) view;
            titleView.setGravity(Gravity.CENTER);
            // Titles start in the unselected style; updateTitlesStyle later applies the selected
            // style to one of them. The background is the theme's selectableItemBackground, which
            // gives touch feedback.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mUnselectedItemTitleStyle.getTextSizeSP());
            titleView.setTypeface(mUnselectedItemTitleStyle.getTypeface());

            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            titleView.setBackgroundResource(outValue.resourceId);
            titleView.setTextColor(mUnselectedItemTitleStyle.getColor().colorForCurrentTheme(view.getContext()));
        } else if (ImageView.class.isInstance(view)) {
            // images always use the inner spacing on the left
            leftPaddingPxToUse = innerPaddingPx / 2;
        } else {
            // Only TextView and ImageView titles are supported; any other view makes the build
            // throw.
            throw new IllegalStateException("Unsupported view: " + view.getClass());
        }

        // Vertical padding is 0 here; populateTabStrip then sets the theme's top and bottom
        // padding.
        view.setPadding(leftPaddingPxToUse, 0, rightPaddingPxToUse, 0);
    }

    private void animateIndicator(int left, int right) {
        int height = getHeight();
        // Animates the underline from its current edges to the given ones and lays it out again on
        // every frame; the height is captured once when the animation starts. onPageSelected uses
        // it when onDraw is skipping updates during a cross-group click.
        ValueAnimator animator = new ValueAnimator();
        animator.setValues(
                PropertyValuesHolder.ofInt("left", mIndicatorView.getLeft(), left),
                PropertyValuesHolder.ofInt("right", mIndicatorView.getRight(), right)
        );
        animator.addUpdateListener(animation -> {
            int l = (int) animation.getAnimatedValue("left");
            int r = (int) animation.getAnimatedValue("right");
            mIndicatorView.layout(l, (int) (height - mSelectedIndicatorThickness), r, height);
        });
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Class for handling tab clicks and fwd them to the view pager.
     */
    public class TabClickListener implements OnClickListener {
        private TabClickListener() {}

        @Override
        public void onClick(final View v) {
            Assertions.assertTrue(mTabTitleProvider != null);
            // Walks every tab to find the clicked view's flat index, which is then used directly
            // as the pager page.
            runOnAllTabItemViews((View view, int index) -> {
                if (v == view) {
                    TabGroup selectedGroup = mTabTitleProvider.getTabGroup(mSelectedIndex);
                    TabGroup clickedGroup = mTabTitleProvider.getTabGroup(index);

                    // The cross-group flag is set before setCurrentItem, so the onPageSelected
                    // call that follows takes the animated path.
                    mInterGroupTabClick = selectedGroup != clickedGroup;

                    if (mViewPager.getCurrentItem() != index) {
                        mViewPager.setCurrentItem(index);
                    } else {
                        // Tapping the tab of the page already shown notifies the scroll-to-top
                        // listener instead of changing the page.
                        if (mTapToScrollToTopListener != null) {
                            mTapToScrollToTopListener.onTapToScrollToTop();
                        }
                    }
                }
            });
        }
    }

    /**
     * Class for listening to {@link ViewPager} page change.
     */
    public class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last state from onPageScrollStateChanged; it starts at 0, which equals
         * ViewPager.SCROLL_STATE_IDLE.
         */
        private int mScrollState;

        private InternalViewPagerListener() {}

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            int len = getTabGroupChildCount();
            // Ignores positions that have no built tab.
            if (len == 0 || position < 0 || position >= len) {
                return;
            }

            mSelectedScrollIndex = position;
            mSelectionOffset = positionOffset;

            // Titles are restyled here only while the recorded state is idle; during drags and
            // settling, onPageSelected restyles them.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                refreshTitleColors();
            }

            // The redraw moves the underline to the new index and offset.
            invalidate();

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(final int position) {
            if (mInterGroupTabClick) {
                // this method is called by mViewPager.setCurrentItem, which happens after
                // the click event and is called before page details have been updated

                // fetch clicked view
                final View clickedView = getTabBarChildAt(position);
                if(clickedView == null){
                    throw new IllegalStateException("selected view is null");
                }

                // fetch group for the new selected position
                Assertions.assertTrue(mTabTitleProvider != null);
                final TabGroup positionGroup = mTabTitleProvider.getTabGroup(position);

                // calculate coords form the clicked view
                final int[] coords = new int[2];
                getTitlePositionInWindow(clickedView, coords);

                // Only center-group coordinates are clipped between the side groups; side-group
                // tabs keep their raw edges.
                if (positionGroup == TabGroup.TAB_GROUP_CENTER) {
                    // if it's center group, clamp coords within the center view
                    clampCoordinatesInsideCenterView(coords, coords[0], coords[1]);
                }

                // animate to selected tab
                animateIndicator(coords[0], coords[1]);
            } else {
                // Same-group selections scroll the center strip to the new tab at once;
                // cross-group selections do it when the pager becomes idle.
                scrollToTab(position);
            }

            // The new page is recorded before restyling, so it gets the selected style.
            mSelectedIndex = position;
            refreshTitleColors();

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            mScrollState = state;
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // page scrolling has ended, resume drawing the indicator and
                // scroll the selected title into view
                mInterGroupTabClick = false;
                scrollToTab(mSelectedIndex);
            }

            // Forwards the state after the internal handling, including the idle-time scroll of
            // the center strip.
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

}
