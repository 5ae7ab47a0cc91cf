/*
 * Page geometry comes only from the adapter. Page offsets are summed from page widths plus the
 * margin, and scroll stops are pixel offsets in that same content space, applied through scrollTo.
 * populate() is the one place where fragments are created and destroyed; it runs after measure,
 * layout, each drag step, each settle frame and each stop change. Touch goes from
 * onInterceptTouchEvent or onTouchEvent into a drag that ends in settleOnStop, then computeScroll
 * animates frames until finishScrolling returns to idle and tells the adapter. Nothing is placed
 * until the view has a measured width and a window token.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal pager whose pages have their own pixel widths (given by the adapter) with a page
 * margin between them, and whose scrolling settles on scroll stops given by the adapter instead
 * of on pages. Pages are fragments, kept alive for the visible pages and the offscreen page limit
 * on each side. A drag moves the content; on release it settles on the next or previous stop
 * (by fling direction) or on the nearest one. Children that can still scroll horizontally (a
 * zoomed page) keep the drag.
 */
public class ViewPager extends ViewGroup {

    /**
     * Scroll states reported through onPageScrollStateChanged: a drag goes DRAGGING, then
     * SETTLING, then IDLE, and a touch during SETTLING jumps straight back to DRAGGING.
     */
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /**
     * Length of the settle animation onto the chosen stop, whatever the distance.
     */
    private static final int SETTLE_DURATION_MILLIS = 300;
    /**
     * Turned into pixels per second in the constructor; a release slower than that picks the
     * nearest stop instead of stepping by fling direction.
     */
    private static final int MIN_FLING_VELOCITY_DP = 400;

    public interface OnPageChangeListener {
        void onPageScrollStateChanged(ViewPager pager, int pageScrollState);

        /**
         * positionOffset is in pixels, not a fraction: how far the left edge of the client area
         * lies past the start of that page, margin included.
         */
        void onPageScrolled(ViewPager pager, int position, int positionOffset);

        void onPageSelected(ViewPager pager, int position);
    }

    private FragmentStatePagerAdapter mAdapter;
    private OnPageChangeListener mOnPageChangeListener;
    /**
     * Maps page position to the adapter's item for that page; only items that are fragments give a
     * view to measure and lay out.
     */
    private final SparseArray<Object> mItems = new SparseArray<>();
    private int mPageMargin;
    /**
     * Pages kept on each side of the visible ones; setOffscreenPageLimit never lets it drop below
     * 1.
     */
    private int mOffscreenPageLimit = 1;
    /**
     * Index into the adapter's scroll stops, not a page position; its pixel offset comes from
     * getPageStopPointOffset.
     */
    private int mCurrentStopPoint;
    private int mScrollState = SCROLL_STATE_IDLE;

    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    /**
     * Position of the previous move event, so each drag step scrolls only by the distance since
     * the last one.
     */
    private float mLastMotionX;
    /**
     * Down position of the gesture; slop and direction tests measure from here, not from the last
     * event.
     */
    private float mInitialMotionX;
    private float mInitialMotionY;
    private boolean mIsBeingDragged;
    /**
     * Set once a gesture is judged vertical or left to a scrollable child, so the rest of that
     * gesture is never intercepted.
     */
    private boolean mIsUnableToDrag;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        // At density 2.0, for example, this is 800 pixels per second.
        mMinFlingVelocity = (int) (MIN_FLING_VELOCITY_DP * context.getResources().getDisplayMetrics().density);
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        setWillNotDraw(true);
    }

    /**
     * The old adapter's items are destroyed inside one startUpdate/finishUpdate pair before it is
     * detached, so no fragment outlives its adapter. The new adapter starts at stop 0, and
     * requestLayout leads to onMeasure, whose populate creates the first pages.
     */
    public void setAdapter(FragmentStatePagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.startUpdate(this);
            for (int i = 0; i < mItems.size(); i++) {
                mAdapter.destroyItem(this, mItems.keyAt(i), mItems.valueAt(i));
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
            mAdapter.setPager(null);
        }
        mAdapter = adapter;
        mCurrentStopPoint = 0;
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        setScrollState(SCROLL_STATE_IDLE);
        if (mAdapter != null) {
            mAdapter.setPager(this);
        }
        requestLayout();
    }

    public FragmentStatePagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setPageMargin(int marginPixels) {
        mPageMargin = marginPixels;
        requestLayout();
    }

    public int getPageMargin() {
        return mPageMargin;
    }

    public void setOffscreenPageLimit(int limit) {
        // A limit of 0 or less becomes 1.
        mOffscreenPageLimit = Math.max(limit, 1);
        requestLayout();
    }

    /** The width available for pages. */
    public int getClientWidth() {
        // Zero before the first measure; populate, scrolling to a stop and scrollStopsChanged all
        // do nothing while it is zero or less.
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    public int getCurrentStopPoint() {
        return mCurrentStopPoint;
    }

    /**
     * Moves to a stop at once, without animation.
     */
    public void setCurrentStopPoint(int stopIndex) {
        if (mAdapter == null) {
            return;
        }
        int stopCount = mAdapter.getPageStopCount();
        if (stopCount <= 0) {
            return;
        }
        // Out-of-range requests are clamped: with 5 stops, 9 becomes 4 and -2 becomes 0.
        stopIndex = Math.max(0, Math.min(stopIndex, stopCount - 1));
        boolean changed = stopIndex != mCurrentStopPoint;
        mCurrentStopPoint = stopIndex;
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        // Before the view has a width only the index is stored; onLayout later scrolls to it
        // because the state is idle by then.
        if (getClientWidth() > 0) {
            scrollTo(mAdapter.getPageStopPointOffset(stopIndex), 0);
            populate();
        }
        setScrollState(SCROLL_STATE_IDLE);
        // onPageSelected fires only when the index actually changes, not for a repeat of the
        // current stop.
        if (changed && mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(this, stopIndex);
        }
    }

    public boolean isDraggingOrScrolling() {
        return mIsBeingDragged || mScrollState != SCROLL_STATE_IDLE;
    }

    /**
     * The views of the pages that exist now.
     */
    public List<View> getExistingViews() {
        ArrayList<View> views = new ArrayList<>();
        for (int i = 0; i < mItems.size(); i++) {
            View view = viewOf(mItems.valueAt(i));
            if (view != null) {
                views.add(view);
            }
        }
        return views;
    }

    private static View viewOf(Object item) {
        // Items that are not fragments, and fragments without a view yet, give null and are
        // skipped by callers.
        return item instanceof Fragment ? ((Fragment) item).getView() : null;
    }

    /**
     * Content x of a page's left edge: the widths of all earlier pages, each plus the margin. With
     * widths 100 and 200 and margin 10, pageOffset(2) is 110 + 210 = 320. Each call sums again
     * from page 0.
     */
    private int pageOffset(int position) {
        int offset = 0;
        for (int i = 0; i < position; i++) {
            offset += mAdapter.getPageWidth(i) + mPageMargin;
        }
        return offset;
    }

    private int totalContentWidth() {
        int count = mAdapter.getPageCount();
        // Drops the margin after the last page: widths 100 and 200 with margin 10 give 320 - 10 =
        // 310.
        return count == 0 ? 0 : pageOffset(count) - mPageMargin;
    }

    /**
     * Reapplies the current stop's offset after the stop list changes, clamping the index to the
     * new count (stop 7 in a list now 5 long becomes 4). It does nothing during a drag or settle,
     * and fires no onPageSelected even when the index was clamped.
     */
    void scrollStopsChanged() {
        if (mAdapter == null || getClientWidth() <= 0 || mScrollState != SCROLL_STATE_IDLE) {
            return;
        }
        int stopCount = mAdapter.getPageStopCount();
        if (stopCount <= 0) {
            return;
        }
        mCurrentStopPoint = Math.min(mCurrentStopPoint, stopCount - 1);
        scrollTo(mAdapter.getPageStopPointOffset(mCurrentStopPoint), 0);
        populate();
    }

    void pageWidthsChanged() {
        // requestLayout remeasures children to their new widths later; populate runs now so the
        // kept pages already match the new widths.
        requestLayout();
        populate();
    }

    /**
     * Keeps fragments for the pages overlapping the visible area and for the offscreen page limit
     * on each side; other pages' fragments are destroyed.
     */
    private void populate() {
        // Needs the adapter, a measured width and an attached window; until all three hold no
        // fragment is made.
        if (mAdapter == null || getClientWidth() <= 0 || getWindowToken() == null) {
            return;
        }
        int count = mAdapter.getPageCount();
        if (count == 0) {
            return;
        }

        int scrollX = getScrollX();
        int first = -1;
        int last = -1;
        int offset = 0;
        for (int i = 0; i < count; i++) {
            int width = mAdapter.getPageWidth(i);
            // A page counts as visible when its span overlaps [scrollX, scrollX + client width).
            // With pages 100 wide, margin 10, scrollX 150 and client width 100, page 1 at 110..210
            // and page 2 at 220..320 match; page 0 ends at 100 and page 3 starts at 330.
            if (offset + width > scrollX && offset < scrollX + getClientWidth()) {
                if (first == -1) {
                    first = i;
                }
                last = i;
            }
            offset += width + mPageMargin;
        }
        if (first == -1) {
            // When no page overlaps, the position equal to the current stop index, clamped to the
            // pages, stands in as the only visible page.
            first = last = Math.max(0, Math.min(count - 1, mCurrentStopPoint));
        }
        // Widens by the offscreen limit and clamps: visible pages 1..2 with limit 1 and 4 pages
        // become 0..3.
        first = Math.max(0, first - mOffscreenPageLimit);
        last = Math.min(count - 1, last + mOffscreenPageLimit);

        mAdapter.startUpdate(this);
        // Walks backwards because removeAt shifts later entries down; position >= count catches
        // items left from a longer page list. Removal runs before creation, both inside the same
        // update pair.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            int position = mItems.keyAt(i);
            if (position < first || position > last || position >= count) {
                Object item = mItems.valueAt(i);
                mItems.removeAt(i);
                mAdapter.destroyItem(this, position, item);
            }
        }
        for (int position = first; position <= last; position++) {
            if (mItems.get(position) == null) {
                mItems.put(position, mAdapter.instantiateItem(this, position));
            }
        }
        // The primary item is the page under the middle of the client area, passed to the adapter
        // only when its item exists.
        int primary = positionAt(scrollX + getClientWidth() / 2);
        Object primaryItem = mItems.get(primary);
        if (primaryItem != null) {
            mAdapter.setPrimaryItem(this, primary, primaryItem);
        }
        mAdapter.finishUpdate(this);
    }

    /** The page under a content x coordinate. */
    private int positionAt(int x) {
        // Each page owns its trailing margin: with width 100 and margin 10, x 105 is page 0 and x
        // 110 is page 1. Any x past the content gives the last page, and a count of 0 gives -1.
        int count = mAdapter.getPageCount();
        int offset = 0;
        for (int i = 0; i < count; i++) {
            offset += mAdapter.getPageWidth(i) + mPageMargin;
            if (x < offset) {
                return i;
            }
        }
        return count - 1;
    }

    private int positionOf(View child) {
        // Linear search; -1 marks a child that is no page's view, which measure gives the client
        // width and layout leaves unplaced.
        for (int i = 0; i < mItems.size(); i++) {
            if (viewOf(mItems.valueAt(i)) == child) {
                return mItems.keyAt(i);
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size must be set first, since populate reads getClientWidth from it.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        // Pages are made here, so the views they add are measured in this same pass.
        populate();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = positionOf(child);
            // Page views get the adapter's width for their position; any other child, or any child
            // before the width is known, gets the client width.
            int width = (position >= 0 && mAdapter != null && getClientWidth() > 0) ? mAdapter.getPageWidth(position) : getClientWidth();
            // Math.max keeps padding larger than the view from giving a negative size spec.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(height, 0), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Only positive sizes reach the adapter; a collapse to zero in either direction is not
        // passed on.
        if (mAdapter != null && width > 0 && height > 0) {
            mAdapter.onSizeChanged(this, width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = positionOf(child);
            if (position < 0 || mAdapter == null) {
                continue;
            }
            // Pages sit at their content offset; scrollX, not child position, moves them across
            // the screen.
            int left = getPaddingLeft() + pageOffset(position);
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        // While idle, layout re-snaps to the current stop so a size or width change keeps that
        // stop in view; during a drag or settle the scroll position is left alone.
        if (mAdapter != null && mScrollState == SCROLL_STATE_IDLE && mAdapter.getPageStopCount() > 0 && getClientWidth() > 0) {
            int stop = Math.min(mCurrentStopPoint, mAdapter.getPageStopCount() - 1);
            scrollTo(mAdapter.getPageStopPointOffset(stop), 0);
        }
        populate();
    }

    // Touch handling

    private boolean canChildScroll(View view, int direction, float x, float y) {
        // Hit-tests from the topmost child down, shifting the point into each child's coordinates
        // by the parent's scroll and the child's position. It is true if any view under the point
        // other than the pager can still scroll that way, where negative means toward the start.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                float childX = x + view.getScrollX() - child.getLeft();
                float childY = y + view.getScrollY() - child.getTop();
                if (childX >= 0 && childX < child.getWidth() && childY >= 0 && childY < child.getHeight()
                        && canChildScroll(child, direction, childX, childY)) {
                    return true;
                }
            }
        }
        return view != this && view.canScrollHorizontally(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mAdapter == null) {
            return false;
        }
        int action = event.getActionMasked();
        // Flags reset at the end of every gesture so the next one starts fresh.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            mIsUnableToDrag = false;
            return false;
        }
        if (event.getPointerCount() > 1) {
            // Pinches belong to the pages.
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = mInitialMotionX = event.getX();
                mInitialMotionY = event.getY();
                mIsUnableToDrag = false;
                // The tracker is reset on down so velocity never mixes two gestures.
                trackVelocity(event, true);
                // Stops the settle where it is and turns it into a drag at once; returning true
                // then takes the gesture from the children.
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    // Catch a settling scroll.
                    mScroller.abortAnimation();
                    mIsBeingDragged = true;
                    setScrollState(SCROLL_STATE_DRAGGING);
                } else {
                    mIsBeingDragged = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsUnableToDrag) {
                    return false;
                }
                float dx = event.getX() - mInitialMotionX;
                float dy = event.getY() - mInitialMotionY;
                // A move counts as a horizontal drag only past the slop and when more horizontal
                // than vertical; a vertical move past the slop gives up the whole gesture instead.
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    // A finger moving right (dx > 0) scrolls content toward the start, so the
                    // child is asked about direction -1; a child that can still move that way,
                    // such as a zoomed page, keeps the gesture.
                    if (canChildScroll(this, dx > 0 ? -1 : 1, event.getX(), event.getY())) {
                        mIsUnableToDrag = true;
                        return false;
                    }
                    mIsBeingDragged = true;
                    // Restarting from the current x keeps the slop distance from showing up as a
                    // jump in the first drag step.
                    mLastMotionX = event.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                } else if (Math.abs(dy) > mTouchSlop) {
                    mIsUnableToDrag = true;
                }
                trackVelocity(event, false);
                break;
            default:
                break;
        }
        return mIsBeingDragged;
    }

    private void trackVelocity(MotionEvent event, boolean reset) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else if (reset) {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no stops there is nowhere to settle, so touches pass through.
        if (mAdapter == null || mAdapter.getPageStopCount() == 0) {
            return false;
        }
        trackVelocity(event, event.getActionMasked() == MotionEvent.ACTION_DOWN);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.abortAnimation();
                mLastMotionX = mInitialMotionX = event.getX();
                mInitialMotionY = event.getY();
                // Returning true on down is what makes the rest of this gesture arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance is checked here, for gestures that reach this method
                // without having been intercepted.
                if (!mIsBeingDragged && Math.abs(event.getX() - mInitialMotionX) > mTouchSlop) {
                    mIsBeingDragged = true;
                    mLastMotionX = event.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                if (mIsBeingDragged) {
                    // A finger moving left by 30 pixels gives deltaX +30, scrolling forward by 30.
                    float deltaX = mLastMotionX - event.getX();
                    mLastMotionX = event.getX();
                    // Scroll stays within 0 to content width minus client width: content 310 wide
                    // in a client 100 wide allows 0..210, and narrower content allows only 0.
                    int maxScroll = Math.max(0, totalContentWidth() - getClientWidth());
                    int newScrollX = (int) Math.max(0, Math.min(maxScroll, getScrollX() + deltaX));
                    scrollTo(newScrollX, 0);
                    reportScrolled();
                    populate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    // Pixels per second, capped at the system's maximum fling speed.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float velocity = mVelocityTracker.getXVelocity();
                    settleOnStop(targetStop(velocity));
                }
                mIsBeingDragged = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    // A cancel settles as if the finger had stopped, on the nearest stop.
                    settleOnStop(targetStop(0));
                }
                mIsBeingDragged = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * A fling goes to the stop beyond the current one in its direction; otherwise the nearest stop
     * wins.
     */
    private int targetStop(float velocity) {
        int stopCount = mAdapter.getPageStopCount();
        int scrollX = getScrollX();
        // Negative velocity means the finger moved left, so forward. A step needs the drag to have
        // passed the current stop that way already: stop offset 500, scrollX 540 and a fast
        // negative velocity give the next stop. A fling back toward the current stop falls through
        // to the nearest one.
        if (Math.abs(velocity) > mMinFlingVelocity) {
            int current = mCurrentStopPoint;
            int currentOffset = mAdapter.getPageStopPointOffset(current);
            if (velocity < 0 && scrollX > currentOffset) {
                return Math.min(current + 1, stopCount - 1);
            } else if (velocity > 0 && scrollX < currentOffset) {
                return Math.max(current - 1, 0);
            }
        }
        int nearest = 0;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < stopCount; i++) {
            int distance = Math.abs(mAdapter.getPageStopPointOffset(i) - scrollX);
            // Strict less-than sends a tie to the lower index.
            if (distance < nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private void settleOnStop(int stopIndex) {
        boolean changed = stopIndex != mCurrentStopPoint;
        mCurrentStopPoint = stopIndex;
        int dx = mAdapter.getPageStopPointOffset(stopIndex) - getScrollX();
        // onPageSelected fires when the target is chosen, before any animation.
        if (changed && mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(this, stopIndex);
        }
        // Already on the stop: no animation, straight to idle and the adapter's
        // onScrollingFinished.
        if (dx == 0) {
            finishScrolling();
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        mScroller.startScroll(getScrollX(), 0, dx, 0, SETTLE_DURATION_MILLIS);
        // Starts the frame loop; computeScroll then moves the content step by step.
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // Only a settle animates; a drag scrolls directly from touch events.
        if (mScrollState != SCROLL_STATE_SETTLING) {
            return;
        }
        // Each frame scrolls, reports, repopulates and asks for the next frame until the scroller
        // ends.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            reportScrolled();
            populate();
            postInvalidateOnAnimation();
        } else {
            finishScrolling();
        }
    }

    private void finishScrolling() {
        setScrollState(SCROLL_STATE_IDLE);
        populate();
        // The adapter hears the final stop only after the state is idle and pages are populated
        // around it.
        mAdapter.onScrollingFinished(this, mCurrentStopPoint);
    }

    private void reportScrolled() {
        if (mOnPageChangeListener == null) {
            return;
        }
        // Reports the page under the left edge and the pixels past its start: widths 100, margin
        // 10 and scrollX 105 give page 0 and offset 105.
        int position = positionAt(getScrollX());
        mOnPageChangeListener.onPageScrolled(this, position, getScrollX() - pageOffset(position));
    }

    private void setScrollState(int scrollState) {
        if (mScrollState == scrollState) {
            return;
        }
        mScrollState = scrollState;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(this, scrollState);
        }
    }
}
