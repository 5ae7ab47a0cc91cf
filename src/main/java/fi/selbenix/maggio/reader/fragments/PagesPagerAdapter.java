/*
 * Feeds a spread pager with one fragment per spread of an issue and maps scroll stops to pages. In
 * portrait with a spread-layout issue, each page is a stop and a spread is as wide as its pages;
 * otherwise each spread is one pager-wide stop. A requested orientation stays pending until
 * onSizeChanged sees a pager of matching shape; then stop offsets, widths and fragments are
 * refreshed and the current page is placed again. Page requests made before the first layout are
 * deferred to a global layout listener. Swipes and programmatic moves converge on
 * onMoveToPageStop, which updates the current page, view visibility, the rule engine's visible
 * pages and analytics, while pans update the current page directly. Zoom callbacks from spread
 * views merge a zoomed two-page spread into a single stop and later restore per-page stops, with
 * flags that suppress stop handling during these rearrangements.
 */
package fi.selbenix.maggio.reader.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.analytics.AnalyticsUtils;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.FragmentStatePagerAdapter;
import fi.selbenix.maggio.reader.view.SpreadPager;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.maggio.reader.view.ViewPager;
import fi.selbenix.maggio.reader.view.ZoomView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PagesPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, ZoomView.ZoomViewListener {
    /**
     * Page the reader is on, set by onMoveToPageStop and onPan; before the first layout
     * getCurrentPage reports a pending page instead.
     */
    private PageViewModel mCurrentPage;
    /**
     * Two-page spread whose pages share one stop while zoomed in one-page portrait mode, or null.
     * When non-null, onMoveToPageStop requires a zoomed view and a set mBeforeZoomStopIndex.
     */
    private SpreadViewModel mCurrentZoomedPortraitSpread;
    private SpreadView mCurrentZoomedSpreadView;
    /**
     * Set while the pager is repositioned programmatically, so onMoveToPageStop ignores the
     * resulting stop changes; onSizeChanged throws if it is already set.
     */
    private boolean mInOnSizeChanged;
    /**
     * Last stop reported by onScrollingFinished, used to tell swipe direction; starts at 0.
     */
    private int mLastStopIndex;
    /**
     * True while startZooming or endZooming rearranges stops and widths; onZoomed and
     * onMoveToPageStop ignore events meanwhile, and endZooming throws if entered with it set.
     */
    private boolean mManagingZoom;
    /**
     * Page requested before it could be shown, either before the first layout or while an
     * orientation change is pending; the first-layout listener consumes it.
     */
    private PageViewModel mPendingCurrentPage;
    private String mPendingCurrentPageGesture;
    private SpreadView mStartingZoomingSpreadView;
    /**
     * Cached pixel offset of each stop, built lazily by getPageStopPointOffset and set to null
     * whenever stop count or widths change.
     */
    private int[] mStopOffsets;
    /**
     * Orientation asked for through onOrientationChange; except for the first one, mOrientation
     * only takes it when a size change with a fitting aspect ratio arrives.
     */
    private Orientation mPendingOrientation = Orientation.INVALID;
    private Orientation mOrientation = Orientation.INVALID;
    /**
     * Stop that was current when a portrait spread zoom started, or -1. Stops at or after it refer
     * to the page one further on, because the zoomed spread's two pages share one stop.
     */
    private int mBeforeZoomStopIndex = -1;
    /**
     * Held weakly so the adapter does not keep the activity reachable; get() may return null, and
     * that value is passed to analytics as is.
     */
    private WeakReference<Activity> mActivity;
    private RuleEngine mRuleEngine;
    private IssueViewModel mIssue;
    private SpreadPager mSpreadPager;
    private Maggio.IssuePresentationInfo mIssuePresentationInfo;
    private PageChangeListener mPageChangeListener;
    private boolean mEnableCrosswords;
    /**
     * True until the first global layout with the pager attached to a window; while true,
     * setCurrentPage only records a pending page. viewRemovedFromWindow sets it again.
     */
    private boolean mFirstLayout;

    /**
     * Notified from onPageSelected each time the pager selects an item.
     */
    public interface PageChangeListener {
        void onPageChanged();
    }

    /**
     * Registers itself as the pager's adapter and page-change listener, so the pager queries stop
     * counts, widths and offsets from here. The Boolean crosswords argument is unboxed into a
     * field, so null throws a NullPointerException.
     */
    public PagesPagerAdapter(Activity activity, FragmentManager fragmentManager, RuleEngine ruleEngine, String edition, IssueViewModel issue, SpreadPager pager, PageChangeListener pageChangeListener, Boolean crosswords) {
        super(fragmentManager);

        this.mActivity = new WeakReference<Activity>(activity);
        this.mRuleEngine = ruleEngine;
        this.mIssue = issue;
        this.mSpreadPager = pager;
        this.mIssuePresentationInfo = Maggio.getInstance().getPresentationInfo(edition);
        this.mPageChangeListener = pageChangeListener;
        this.mEnableCrosswords = crosswords;
        this.mFirstLayout = true;
        this.mSpreadPager.setAdapter(this);
        this.mSpreadPager.setOnPageChangeListener(this);
        this.mSpreadPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layouts that happen while the pager has no window token are skipped. The
                // listener stays registered, so the block runs again after viewRemovedFromWindow
                // resets the flag.
                if (mFirstLayout && mSpreadPager.getWindowToken() != null) {
                    mFirstLayout = false;
                    if (mPendingCurrentPage != null) {
                        // mInOnSizeChanged is set while the pending page is placed, so
                        // onMoveToPageStop returns early during the move. The previous value is
                        // restored rather than cleared, and the stop logic then runs once
                        // explicitly with the deferred gesture.
                        boolean wasInOnSizeChanged = mInOnSizeChanged;
                        mInOnSizeChanged = true;
                        setPagerPage(mPendingCurrentPage);
                        mInOnSizeChanged = wasInOnSizeChanged;
                        mPendingCurrentPage = null;
                    }
                    onMoveToPageStop(mSpreadPager.getCurrentStopPoint(), mPendingCurrentPageGesture);
                    mPendingCurrentPageGesture = null;
                }
            }
        });
    }

    // Maps a point in the ancestor's coordinates into the child's coordinates, undoing position, scroll and scale of every view in between.
    private static boolean convertPointFromAncestorViewToChildView(PointF point, View child, View ancestor, PointF result) {
        // chain holds the child first, then each parent up to but excluding the ancestor, and is
        // applied in reverse, outermost first. If the ancestor is never reached, false is returned
        // and result is left unchanged. Example: point.x 540, ancestor scrollX 2160, child
        // directly inside at x 2160 with no scroll and scale 1 gives result.x (540 + 2160 - 2160)
        // / 1 = 540.
        ArrayList<View> chain = new ArrayList<View>();
        View parent = (View) child.getParent();
        chain.add(child);
        while (parent != null) {
            if (parent == ancestor) {
                result.x = point.x + ancestor.getScrollX();
                result.y = point.y + ancestor.getScrollY();
                for (int i = chain.size() - 1; i >= 0; i--) {
                    View view = chain.get(i);
                    result.x = (result.x - view.getX() - view.getScrollX()) / view.getScaleX();
                    result.y = (result.y - view.getY() - view.getScrollY()) / view.getScaleY();
                }
                return true;
            }
            chain.add(parent);
            parent = (View) parent.getParent();
        }
        return false;
    }

    /**
     * Resets the view's zoom and, for a zoomed portrait spread, restores per-page stops. A view
     * other than mCurrentZoomedSpreadView is logged and ignored, and entering while mManagingZoom
     * is set throws. mManagingZoom stays set until the end, so onZoomed and onMoveToPageStop
     * ignore events that arrive in between.
     */
    private void endZooming(SpreadView spreadView) {
        if (this.mManagingZoom) {
            Log.error("Invalid internal state: mManagingZoom == true in endZooming.");
            throw new IllegalStateException("Invalid internal state");
        }
        if (spreadView != this.mCurrentZoomedSpreadView) {
            Log.error("Ending zooming SpreadView doesn't match: spreadView '" + spreadView + "' spread '" + spreadView.getSpread() + "', mCurrentZoomedPortraitSpread '" + this.mCurrentZoomedSpreadView + "'.");
            return;
        }
        this.mManagingZoom = true;
        Log.debug("Ending zooming for spreadView " + spreadView);
        Log.debug(".    currentStopPoint " + this.mSpreadPager.getCurrentStopPoint());
        Log.debug(".    mCurrentPage " + this.mCurrentPage);
        Log.debug(".    mBeforeZoomStopIndex " + this.mBeforeZoomStopIndex);
        spreadView.resetZoom();
        if (this.mCurrentZoomedPortraitSpread != null) {
            this.endZoomingOnePagePortraitMode(spreadView);
        }
        this.mCurrentZoomedSpreadView = null;
        this.mManagingZoom = false;
    }

    /**
     * Undoes startZooming's stop merge. It clears the zoomed spread and mBeforeZoomStopIndex so
     * the spread again takes one stop per page and pageCount pager widths, then returns the pager
     * to the current page's own stop. Only two-page spreads are accepted. onZoomingWillEnd also
     * calls it directly; because it clears mCurrentZoomedPortraitSpread, the later endZooming
     * skips this step.
     */
    private void endZoomingOnePagePortraitMode(SpreadView spreadView) {
        Log.debug("endZoomingOnePagePortraitMode " + spreadView);
        if (spreadView.getSpread() != this.mCurrentZoomedPortraitSpread) {
            Log.error("Ending zooming SpreadView doesn't match: spreadView '" + spreadView + "' spread '" + spreadView.getSpread() + "', mCurrentZoomedPortraitSpread '" + this.mCurrentZoomedPortraitSpread + "'.");
            return;
        }
        if (this.mCurrentZoomedPortraitSpread.getPageCount() != 2) {
            Log.error(new StringBuilder("Ending portrait spread mode zooming for spread that doesn't have two pages ").append(this.mCurrentZoomedPortraitSpread).toString());
            throw new IllegalStateException("Ending portrait spread mode zooming for spread that doesn't have two pages.");
        }
        // Read before the state is cleared; once no spread is merged, a page's index in the issue
        // equals its stop index in this mode.
        int currentPageIndex = this.mCurrentPage.getIndexInIssue();
        this.mCurrentZoomedPortraitSpread = null;
        this.mBeforeZoomStopIndex = -1;
        this.mStopOffsets = null;
        PointF spViewCenter = new PointF();
        // The pager centre is mapped into the spread view and then into content coordinates, so
        // the same content can be re-centred after the width change.
        PointF globalViewCenter = new PointF(this.mSpreadPager.getWidth() / 2, this.mSpreadPager.getHeight() / 2);
        if (!convertPointFromAncestorViewToChildView(globalViewCenter, spreadView, this.mSpreadPager, spViewCenter)) {
            Log.warn("Couldn't get targetCenter in spreadView '" + spreadView + "' from viewCenter " + globalViewCenter + " in mSpreadPager '" + this.mSpreadPager + "'.");
        }
        PointF contentPoint = spreadView.getContentPoint(spViewCenter.x, spViewCenter.y);
        // Shifts the point left by half the pager width in content units at the current zoom; for
        // example, a pager width of 1080 at zoom 2 moves it 270 content units.
        contentPoint.x -= globalViewCenter.x / spreadView.getCurrentZoom();
        this.notifyPageWidthChanged(spreadView.getSpread().getIndexInIssue());
        this.notifyScrollStopsChanged();
        this.mSpreadPager.setCurrentStopPoint(currentPageIndex);
        spreadView.requestLayout();
        // The view is panned only when the current page is the spread's right page; for the left
        // page, stop placement alone positions it.
        if (this.mCurrentPage.getSpread().getRightPage() == this.mCurrentPage) {
            spreadView.panContentPointToCenter(contentPoint.x, contentPoint.y);
        }
    }

    /**
     * Fallback when no orientation fits the device: portrait if the issue supports it, otherwise
     * landscape.
     */
    private static Orientation getAnyOrientation(IssueViewModel issue) {
        return (issue.supportsPortrait() ? Orientation.PORTRAIT : Orientation.LANDSCAPE);
    }

    /**
     * A configuration orientation of 0 is treated as unknown, and the display size decides
     * instead.
     */
    private static int getDeviceOrientation(Display display, Configuration configuration) {
        if (configuration.orientation != 0) {
            return configuration.orientation;
        } else {
            return getDeviceOrientationFromDisplay(display);
        }
    }

    /**
     * Returns 2 when the display is wider than tall and 1 otherwise, including a square display;
     * getIssueOrientation maps 2 to landscape and 1 to portrait.
     */
    private static int getDeviceOrientationFromDisplay(Display display) {
        Point size = new Point();
        display.getSize(size);
        if (size.x > size.y) {
            return 2;
        }
        return 1;
    }

    /**
     * Device code 1 with portrait support gives PORTRAIT. Otherwise, code 2 with landscape support
     * gives LANDSCAPE, and so does a portrait-capable issue with spread layout. Anything else is
     * INVALID; for example, code 1 for a landscape-only issue gives INVALID.
     */
    private static Orientation getIssueOrientation(IssueViewModel issue, int deviceOrientation) {
        Orientation orientation = Orientation.INVALID;
        if ((deviceOrientation != 1) || (!issue.supportsPortrait())) {
            if (deviceOrientation == 2 && issue.supportsLandscape()) {
                orientation = Orientation.LANDSCAPE;
            } else if (issue.supportsPortrait() && issue.usesSpreadLayout()) {
                orientation = Orientation.LANDSCAPE;
            }
        } else {
            orientation = Orientation.PORTRAIT;
        }
        return orientation;
    }

    /**
     * INVALID falls back to getAnyOrientation, so the result is always PORTRAIT or LANDSCAPE; for
     * example, a landscape-only issue on a portrait device yields LANDSCAPE.
     */
    public static Orientation orientationForIssue(Display display, Configuration configuration, IssueViewModel issue) {
        Orientation issueOrientation = getIssueOrientation(issue, getDeviceOrientation(display, configuration));
        return issueOrientation == Orientation.INVALID ? getAnyOrientation(issue) : issueOrientation;
    }

    /**
     * In one-page portrait mode the index is a page index; otherwise it is a spread index and the
     * spread's first page stands for it. Callers apply the zoom shift before calling.
     */
    private PageViewModel getPageAtStopIndex(int stopIndex) {
        return (this.useOnePagePortraitMode() ? this.mIssue.getPage(stopIndex) : this.mIssue.getSpread(stopIndex).getFirstPage());
    }

    /**
     * Throws until the pager has a positive client width, so the width-dependent methods need a
     * measured pager.
     */
    private int getSpreadPagerWidth() {
        int clientWidth = this.mSpreadPager.getClientWidth();
        if (clientWidth <= 0) {
            throw new IllegalStateException("Invalid mSpreadPager width");
        }

        return clientWidth;
    }

    /**
     * One-page portrait mode: each stop advances by one pager width, plus the page margin after
     * the last page of a spread or after any shifted stop. For example, with width 1000, margin
     * 20, page 0 alone and pages 1 and 2 sharing a spread, the offsets are 0, 1020 and 2020, and
     * the next would be 3040. While a spread is zoomed, stops at or after mBeforeZoomStopIndex
     * read page i+1. In other modes, stop i sits at i times (width + margin).
     */
    private void precalcPageStopOffsets() {
        int pageStopCount = this.getPageStopCount();

        this.mStopOffsets = new int[pageStopCount];
        if (this.useOnePagePortraitMode()) {
            int pagerWidth = this.getSpreadPagerWidth();
            int offset = 0;
            for (int i = 0; i < pageStopCount; i++) {
                int pageIndex = i;
                boolean isZoomedPortraitSpread = false;

                if (this.mBeforeZoomStopIndex != -1 && i >= this.mBeforeZoomStopIndex) {
                    pageIndex += 1;
                    isZoomedPortraitSpread = true;
                }

                PageViewModel pageViewModel = this.mIssue.getPage(pageIndex);
                SpreadViewModel pageSpread = pageViewModel.getSpread();
                this.mStopOffsets[i] = offset;
                int horizontalSpread = offset + pagerWidth;

                if (pageViewModel == pageSpread.getLastPage() || isZoomedPortraitSpread) {
                    horizontalSpread += this.mSpreadPager.getPageMargin();
                }

                offset = horizontalSpread;
            }
        } else {
            for (int i = 0; i < pageStopCount; i++) {
                int pagerWidth = this.mSpreadPager.getWidth() + this.mSpreadPager.getPageMargin();
                this.mStopOffsets[i] = i * pagerWidth;
            }
        }
    }

    /**
     * Marks the view as zoomed. In one-page portrait mode with a multi-page spread, it also merges
     * the spread into one stop. It records the content point at the pager centre, stores the
     * current stop, recomputes widths and stops, moves to the spread's stop and pans that content
     * point back to the centre, so the visible content stays put. A mismatch between current page
     * index and current stop throws.
     */
    private void startZooming(SpreadView spreadView) {
        // An existing zoomed view is only logged and then replaced.
        if (this.mCurrentZoomedSpreadView != null) {
            Log.error("mCurrentZoomedSpreadView is not null '" + this.mCurrentZoomedSpreadView + "'.");
        }
        this.mManagingZoom = true;
        this.mCurrentZoomedSpreadView = spreadView;
        Log.debug(new StringBuilder("Start zooming SpreadView: ").append(this.mCurrentZoomedSpreadView).toString());
        if (this.useOnePagePortraitMode() && spreadView.getSpread().getPageCount() > 1) {
            if (this.mCurrentPage.getIndexInIssue() != this.mSpreadPager.getCurrentStopPoint()) {
                Log.error("Current stopPoint " + this.mSpreadPager.getCurrentStopPoint() + " doesn't match current page " + this.mCurrentPage + ".");
                throw new IllegalStateException("Current stopPoint doesn't match current page.");
            }
            this.mCurrentZoomedPortraitSpread = spreadView.getSpread();
            PointF spViewCenter = new PointF();
            PointF globalViewCenter = new PointF(this.mSpreadPager.getWidth() / 2, this.mSpreadPager.getHeight() / 2);

            if (!convertPointFromAncestorViewToChildView(globalViewCenter, spreadView, this.mSpreadPager, spViewCenter)) {
                Log.warn("Couldn't get targetCenter in spreadView '" + spreadView + "' from viewCenter " + globalViewCenter + " in mSpreadPager '" + this.mSpreadPager + "'.");
            }

            spreadView.debugPrintStuff();
            PointF contentPoint = spreadView.getContentPoint(spViewCenter.x, spViewCenter.y);
            int currentStopPoint = this.mSpreadPager.getCurrentStopPoint();
            // Recorded before the decrement below, so it is the stop of whichever page was
            // current. For example, with pages 1 and 2 forming a spread and page 2 current at stop
            // 2, the spread becomes stop 1 and stop 2 now means page 3.
            this.mBeforeZoomStopIndex = currentStopPoint;
            this.mStopOffsets = null;
            notifyPageWidthChanged(spreadView.getSpread().getIndexInIssue());
            notifyScrollStopsChanged();

            if (this.mCurrentPage.getSpread().getPageCount() > 1
                    && this.mCurrentPage.getSpread().getRightPage() == this.mCurrentPage) {
                currentStopPoint -= 1;
            }

            this.mSpreadPager.setCurrentStopPoint(currentStopPoint);
            spreadView.panContentPointToCenter(contentPoint.x, contentPoint.y);
        }
        this.mManagingZoom = false;
    }

    /**
     * The rule engine receives the same orientation that mOrientation now holds.
     */
    private void updateOrientation() {
        this.mOrientation = this.mPendingOrientation;
        this.mRuleEngine.setCurrentOrientation(this.mOrientation);
    }

    /**
     * Skipped while a page is still pending. Otherwise, only the view showing the current page's
     * spread is told it appeared, at that page.
     */
    public void onAppear() {
        if (this.mPendingCurrentPage == null) {
            for (View subView : this.mSpreadPager.getExistingViews()) {
                if (!(subView instanceof SpreadView)) {
                    continue;
                }

                SpreadView spreadView = (SpreadView) subView;
                if (spreadView.getSpread() == this.mCurrentPage.getSpread()) {
                    spreadView.didAppearAt(this.mCurrentPage.getPage());
                }
            }
        }
    }

    /**
     * Each spread view the pager holds is told it disappeared, with the flag set, unlike the plain
     * call in onMoveToPageStop.
     */
    public void onStop() {
        for (View subView : this.mSpreadPager.getExistingViews()) {
            if (!(subView instanceof SpreadView)) {
                continue;
            }

            ((SpreadView) subView).didDisappear(true);
        }
    }

    /**
     * Disposes each spread view the pager currently holds.
     */
    public void onDestroy() {
        for (View subView : this.mSpreadPager.getExistingViews()) {
            if (!(subView instanceof SpreadView)) {
                continue;
            }

            ((SpreadView) subView).dispose();
        }
    }

    /**
     * Before the first layout, a pending page is reported, or the issue's first page if none is
     * pending.
     */
    public PageViewModel getCurrentPage() {
        if (this.mFirstLayout) {
            return (this.mPendingCurrentPage != null ? this.mPendingCurrentPage : this.mIssue.getPage(0));
        }
        return this.mCurrentPage;
    }

    /**
     * Makes the next global layout with a window token reapply any pending page and rerun the stop
     * logic.
     */
    public void viewRemovedFromWindow() {
        this.mFirstLayout = true;
    }

    /**
     * The first valid orientation is applied at once, because stop and width calculations throw
     * while mOrientation is INVALID. Later changes stay pending until onSizeChanged sees a pager
     * with a matching aspect ratio. Repeating the pending value does nothing; any change ends
     * zooming.
     */
    public void onOrientationChange(Orientation chosenOrientation) {
        if (this.mIssue == null) {
            throw new IllegalStateException("Must have issue");
        } else if (!chosenOrientation.isValid()) {
            throw new IllegalArgumentException("Invalid orientation");
        }
        if (this.mPendingOrientation != chosenOrientation) {
            this.mPendingOrientation = chosenOrientation;
            if (this.mOrientation == Orientation.INVALID) {
                this.updateOrientation();
            }

            this.endZooming();
        }
    }

    @Override
    public Fragment getItem(int position) {
        // position is a spread index: items are spreads in every mode, and only the stops differ.
        SpreadViewModel spreadViewModel = this.mIssue.getSpread(position);
        SpreadFragment spreadFragment = SpreadFragment.newInstance(
                position, this.mIssuePresentationInfo.getIdentifier(), this.mEnableCrosswords
        );

        // The adapter listens to zooming in every fragment, which drives startZooming and
        // endZooming.
        spreadFragment.setZoomViewListener(this);
        this.updateSpreadFragment(spreadViewModel, spreadFragment);
        return spreadFragment;
    }

    @Override
    public int getPageWidth(int spreadIndex) {
        // In one-page portrait mode a spread is as wide as its pages (two pages at 1080 give
        // 2160), except the zoomed spread, which shrinks to one pager width so its pages share a
        // stop. In other modes every spread is one pager width.
        return this.useOnePagePortraitMode() ? (this.mIssue.getSpread(spreadIndex) == this.mCurrentZoomedPortraitSpread ?
                this.getSpreadPagerWidth() : this.mIssue.getSpread(spreadIndex).getPageCount() * this.getSpreadPagerWidth()) : this.getSpreadPagerWidth();
    }

    @Override
    public void onSizeChanged(ViewPager pager, int width, int height) {
        // A size whose shape contradicts the pending orientation, such as a landscape-shaped size
        // while portrait is pending, is ignored until a matching one arrives; a square pager
        // passes either way.
        if ((this.mPendingOrientation == Orientation.PORTRAIT && this.mSpreadPager.getWidth() > this.mSpreadPager.getHeight())
                || (this.mPendingOrientation == Orientation.LANDSCAPE && this.mSpreadPager.getWidth() < this.mSpreadPager.getHeight())) {
            return;
        }

        // Taken before updateOrientation overwrites mOrientation.
        boolean orientationChanged = this.mOrientation != this.mPendingOrientation;

        this.updateOrientation();
        Log.debug("SectionsPagerAdapter onSizeChanged (" + width + ", " + height + "), orientation " + this.mOrientation);
        Log.debug("......getSpreadPagerWidth = " + this.getSpreadPagerWidth());
        Log.debug("......mSpreadPager.layoutParams " + this.mSpreadPager.getLayoutParams());
        if (this.mOrientation == Orientation.PORTRAIT) {
            if (this.mSpreadPager.getWidth() > this.mSpreadPager.getHeight()) {
                throw new IllegalStateException("SpreadPager has invalid aspect ratio " + this.mSpreadPager);
            }
        } else if (this.mSpreadPager.getWidth() < this.mSpreadPager.getHeight()) {
            throw new IllegalStateException("SpreadPager has invalid aspect ratio " + this.mSpreadPager);
        }

        this.precalcPageStopOffsets();
        this.notifyScrollStopsChanged();
        // Stop indices switch between page and spread indices when the orientation changes, so the
        // current page is placed again on the rebuilt stops.
        if (orientationChanged && this.mCurrentPage != null) {
            this.setPagerPage(this.mCurrentPage);
        }

        this.notifyPageWidthsChanged();
        // Fragments already created keep their old layout flag and orientation until updated here.
        for (int i = 0; i < this.getFragmentCount(); ++i) {
            SpreadFragment spreadFragment = (SpreadFragment) super.getFragment(i);
            if (spreadFragment != null) {
                this.updateSpreadFragment(spreadFragment.getSpread(), spreadFragment);
            }
        }

        // The final placement runs under mInOnSizeChanged so onMoveToPageStop ignores the move;
        // the guard does not nest, and a second entry throws.
        if (this.mCurrentPage != null) {
            if (this.mInOnSizeChanged) {
                throw new IllegalStateException("Is already in onSizeChanged.");
            } else {
                this.mInOnSizeChanged = true;
                this.setPagerPage(this.mCurrentPage);
                this.mInOnSizeChanged = false;
            }
        }
    }

    @Override
    public void onScrollingFinished(ViewPager pager, int newPage) {
        // Repeated reports of the same stop are ignored, so analytics count each move once.
        if (this.mLastStopIndex == newPage) {
            return;
        }

        // Moving to a higher stop is reported as a left swipe, and moving to a lower one as a
        // right swipe.
        String gesture = this.mLastStopIndex < newPage ? "leftswipe" : "rightswipe";
        this.mLastStopIndex = newPage;
        this.onMoveToPageStop(newPage, gesture);
    }

    @Override
    public boolean canBeginZooming(ZoomView zoomView) {
        return !this.mSpreadPager.isDraggingOrScrolling();
    }

    @Override
    public void onZoomingBegan(ZoomView zoomView) {
        // Leftover zoom state ends the previous zoom instead of starting a new one, so this
        // gesture starts no zooming.
        if (this.mCurrentZoomedSpreadView != null) {
            this.endZooming();
            Log.error("Can't start zooming while has currently zoomed spreadView.");
        } else if (this.mCurrentZoomedPortraitSpread != null) {
            this.endZooming();
            Log.error("Can't start zooming while has currently zoomed spread.");
        } else if (this.mStartingZoomingSpreadView != null) {
            this.endZooming();
            Log.error("Can't be start zooming while is waiting for zooming start for previous spread view.");
        } else {
            SpreadView view = (SpreadView) zoomView;
            Log.debug("onZoomingBegan for spread " + view.getSpread());
            Log.debug("-     mCurrentPage " + this.mCurrentPage);
            Log.debug("-     currentScrollStop " + this.mSpreadPager.getCurrentStopPoint());
            if (this.useOnePagePortraitMode() && this.mCurrentPage.getIndexInIssue() != this.mSpreadPager.getCurrentStopPoint()) {
                Log.warn("StopPoint vs currentPage mismatch");
            }

            // Only the spread holding the current page may zoom; any other spread throws.
            if (this.mCurrentPage.getSpread() != view.getSpread()) {
                throw new IllegalStateException("Current page's spread doesn't match zooming spreadView.");
            } else {
                this.startZooming(view);
            }
        }
    }

    @Override
    public void onZoomed(ZoomView zoomView, double zoom) {
        SpreadView spreadView = (SpreadView) zoomView;
        Log.debug("onZoomed " + zoomView + " to " + zoom + ", mManagingZoom " + this.mManagingZoom);
        // Events raised while the adapter itself is changing zoom are ignored.
        if (!this.mManagingZoom) {
            if (this.mStartingZoomingSpreadView != null && this.mStartingZoomingSpreadView != spreadView) {
                this.endZooming();
                throw new IllegalStateException("Can't be zooming other spreadViews than the one that just began zooming.");
            } else {
                if (this.mStartingZoomingSpreadView != null) {
                    this.mStartingZoomingSpreadView = null;
                    this.startZooming(spreadView);
                }

            }
        }
    }

    @Override
    public void onZoomingWillEnd(ZoomView zoomView) {
        SpreadView spreadView = (SpreadView) zoomView;
        Log.debug("onZoomingWillEnd for spread " + spreadView.getSpread());
        // Per-page stops are restored already at will-end; clearing mCurrentZoomedPortraitSpread
        // here keeps endZooming from repeating the step.
        if (this.mCurrentZoomedPortraitSpread != null) {
            this.endZoomingOnePagePortraitMode(spreadView);
        }

    }

    @Override
    public void onZoomingEnded(ZoomView zoomView) {
        SpreadView spreadView = (SpreadView) zoomView;
        Log.debug("onZoomingEnded for spread " + spreadView.getSpread());
        // Skipped only when zoom is already being managed for this same view. In every other case
        // endZooming runs, which ignores a non-matching view and throws if mManagingZoom is set.
        if (!this.mManagingZoom || this.mCurrentZoomedSpreadView != zoomView) {
            this.endZooming(spreadView);
        }

    }

    /**
     * Does nothing when no view is zoomed.
     */
    private void endZooming() {
        if (this.mCurrentZoomedSpreadView != null) {
            this.endZooming(this.mCurrentZoomedSpreadView);
        }

    }

    @Override
    public void onPageScrollStateChanged(ViewPager pager, int pageScrollState) {

    }

    @Override
    public void onPageScrolled(ViewPager pager, int position, int positionOffset) {

    }

    @Override
    public void onPageSelected(ViewPager pager, int position) {
        // Forwards every selection to the listener, without the position.
        this.mPageChangeListener.onPageChanged();
    }

    @Override
    public void onPan(ZoomView zoomView) {
        // The page nearest the centre of the panned spread becomes current; analytics report "pan"
        // only when it differs from the previous current page.
        PageViewModel currentPage = ((SpreadView) zoomView).getCentermostPageView().getPage();
        if (currentPage != null && this.mCurrentPage != currentPage) {
            this.mIssuePresentationInfo.getAnalyticsListener().onNavigatedToPage(this.mActivity.get(), null, currentPage.getIndexInIssue(), currentPage.getContentIndexInIssue(),
                    currentPage.getIssue().pageCount(), currentPage.getGuid(), currentPage.getTitle(),
                    currentPage.getKicker(), currentPage.getAnalyticsID(), "pan", AnalyticsUtils.getAnalyticsOrientation(this.mOrientation));
        } else if (currentPage == null) {
            Log.warn("Page is null.");
        }

        this.mCurrentPage = currentPage;
    }

    /**
     * Handles settling on a stop, whether from a swipe, setCurrentPage or the first layout. It
     * maps the stop to a page, updates mCurrentPage, ends zooming on a real page change and tells
     * spread views which one is visible. It also gives the rule engine the visible page indices
     * and reports non-ad pages to analytics. It returns early while zoom or size handling
     * repositions the pager.
     */
    private void onMoveToPageStop(int stopIndex, String navigationType) {
        if (this.mManagingZoom || this.mInOnSizeChanged) {
            return;
        }

        Log.info("onMoveToPageStop " + stopIndex);
        // Zoom bookkeeping must agree: a merged spread or shifted stops require a zoomed view, and
        // a merged spread requires the shift index.
        if (this.mCurrentZoomedSpreadView == null && (this.mBeforeZoomStopIndex != -1 || this.mCurrentZoomedPortraitSpread != null)) {
            Log.error("Illegal state \"mCurrentZoomedSpreadView == null && (mBeforeZoomStopIndex != -1 || mCurrentZoomedPortraitSpread != null)\", mBeforeZoomStopIndex " + this.mBeforeZoomStopIndex + ", mCurrentZoomedPortraitSpread '" + this.mCurrentZoomedPortraitSpread + "'.");
            throw new IllegalStateException("mCurrentZoomedSpreadView == null && (mBeforeZoomStopIndex != -1 || mCurrentZoomedPortraitSpread != null)");
        }
        if (this.mCurrentZoomedPortraitSpread != null && this.mBeforeZoomStopIndex == -1) {
            Log.error("Illegal state \"mCurrentZoomedPortraitSpread != null && mBeforeZoomStopIndex == -1\", mBeforeZoomStopIndex " + this.mBeforeZoomStopIndex + ", mCurrentZoomedPortraitSpread '" + this.mCurrentZoomedPortraitSpread + "'.");
            throw new IllegalStateException("mCurrentZoomedPortraitSpread != null && mBeforeZoomStopIndex == -1");
        }

        // Undoes the merge shift: with mBeforeZoomStopIndex 2, stop 2 reads page 3 while stop 1
        // still reads page 1.
        PageViewModel pageViewModel = this.getPageAtStopIndex(this.mBeforeZoomStopIndex != -1 && stopIndex >= this.mBeforeZoomStopIndex ? stopIndex + 1 : stopIndex);
        // Moving between the two pages of the zoomed spread, which share a stop, is not treated as
        // a page change.
        if (pageViewModel.getSpread() == this.mCurrentZoomedPortraitSpread && this.mCurrentPage.getSpread() == this.mCurrentZoomedPortraitSpread) {
            return;
        }

        boolean fromPageChanged = this.mCurrentPage != pageViewModel;
        this.mCurrentPage = pageViewModel;
        Log.info(new StringBuilder(".     onMoveToPageStop new currentPage ").append(this.mCurrentPage).append(", spreadIndex=").append(this.mCurrentPage.getSpread().getIndexInIssue()).toString());
        if (fromPageChanged) {
            this.endZooming();
        }

        for (View subView : this.mSpreadPager.getExistingViews()) {
            if (!(subView instanceof SpreadView)) {
                continue;
            }

            SpreadView spreadView = (SpreadView) subView;
            if (spreadView.getSpread() == this.mCurrentPage.getSpread()) {
                spreadView.didAppearAt(this.mCurrentPage.getPage());
                continue;
            }

            spreadView.didDisappear();
        }

        SpreadViewModel spread = pageViewModel.getSpread();
        int[] visiblePageIndices;

        // Spread layout outside portrait shows the first and last page, so a spread of pages 5 and
        // 6 gives {5, 6}; one-page portrait mode or a single-page spread gives one index.
        if (this.useOnePagePortraitMode() || spread.getPageCount() == 1) {
            visiblePageIndices = new int[] {pageViewModel.getIndexInIssue()};
        } else {
            PageViewModel leftPage = spread.getFirstPage();
            PageViewModel rightPage = spread.getLastPage();
            visiblePageIndices = new int[] {leftPage.getIndexInIssue(), rightPage.getIndexInIssue()};
        }

        this.mRuleEngine.setVisiblePages(visiblePageIndices);
        // Analytics fire only on a page change, once per visible page, skipping ad pages.
        if (fromPageChanged) {
            for (int pageIndex : visiblePageIndices) {
                PageViewModel pageViewModel2 = this.mIssue.getPage(pageIndex);
                if (pageViewModel2.isAdPage()) {
                    continue;
                }

                this.mIssuePresentationInfo.getAnalyticsListener().onNavigatedToPage(this.mActivity.get(), null, pageIndex, pageViewModel2.getContentIndexInIssue(),
                        pageViewModel2.getIssue().pageCount(), pageViewModel2.getGuid(), pageViewModel2.getTitle(),
                        pageViewModel2.getKicker(), pageViewModel2.getAnalyticsID(), navigationType, AnalyticsUtils.getAnalyticsOrientation(this.mOrientation));
            }

        }
    }

    /**
     * Ends any zoom first. Before the first layout, the page and gesture are stored for the layout
     * listener; afterwards, the pager is moved and the stop logic runs for the stop it landed on.
     * Asking for the page that is already current does nothing more.
     */
    public void setCurrentPage(PageViewModel pageViewModel, String navigationType) {
        this.endZooming();
        if (this.mFirstLayout) {
            this.mPendingCurrentPage = pageViewModel;
            this.mPendingCurrentPageGesture = navigationType;
        } else if (this.mCurrentPage != pageViewModel) {
            this.setPagerPage(pageViewModel);
            this.onMoveToPageStop(this.mSpreadPager.getCurrentStopPoint(), navigationType);
        }

    }

    /**
     * While an orientation change is pending, the page is only remembered, since stop indices
     * depend on orientation. Otherwise the stop is the page index in one-page portrait mode and
     * the spread index in other modes.
     */
    private void setPagerPage(PageViewModel pageViewModel) {
        if (this.mPendingOrientation != this.mOrientation) {
            this.mPendingCurrentPage = pageViewModel;
        } else if (this.useOnePagePortraitMode()) {
            this.mSpreadPager.setCurrentStopPoint(pageViewModel.getIndexInIssue());
        } else {
            this.mSpreadPager.setCurrentStopPoint(pageViewModel.getSpread().getIndexInIssue());
        }
    }

    /**
     * In one-page portrait mode a single-page spread is laid out as one page, while multi-page
     * spreads keep their spread layout.
     */
    private boolean shouldForceOnePageLayout(SpreadViewModel spread) {
        return this.useOnePagePortraitMode() && spread.getPageCount() == 1;
    }

    @Override
    public int getPageStopCount() {
        // Stops are pages in one-page portrait mode and spreads otherwise, minus one while a
        // zoomed portrait spread merges its two pages.
        int ret = (this.useOnePagePortraitMode() ? this.mIssue.pageCount() : this.mIssue.spreadCount());

        if (this.mCurrentZoomedPortraitSpread != null) {
            --ret;
        }

        return ret;
    }

    @Override
    public int getPageStopPointOffset(int stopIndex) {
        // Offsets are rebuilt on demand after any invalidation; stopIndex must be below
        // getPageStopCount.
        if (this.mStopOffsets == null) {
            this.precalcPageStopOffsets();
        }

        return this.mStopOffsets[stopIndex];
    }

    @Override
    public void notifyScrollStopsChanged() {
        // Cleared before notifying, so the next offset query rebuilds them for the new stop count.
        this.mStopOffsets = null;
        super.notifyScrollStopsChanged();
    }

    /**
     * Per-page stops apply only to spread-layout issues in portrait. This throws until a valid
     * orientation has been applied, so stop and width queries need onOrientationChange first.
     */
    private boolean useOnePagePortraitMode() {
        if (this.mOrientation.isValid()) {
            return this.mIssue.usesSpreadLayout() && this.mOrientation == Orientation.PORTRAIT;
        } else {
            throw new IllegalStateException("Invalid orientation");
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int spreadIndex, Object object) {
        // The fragment is recycled first and then checked against the one the base class stored at
        // this index; a mismatch throws.
        SpreadFragment spreadFragment = (SpreadFragment) object;
        spreadFragment.recycle();

        SpreadFragment storedFragment = (SpreadFragment) super.getFragment(spreadIndex);
        if (storedFragment != spreadFragment) {
            throw new IllegalStateException("Internal state mismatch for index " + spreadIndex + ", stored " + storedFragment + ", but got back " + spreadFragment);
        }

        super.destroyItem(container, spreadIndex, object);
    }

    @Override
    public int getPageCount() {
        // Items are spreads in every mode; getPageStopCount gives the scroll stops.
        return this.mIssue.spreadCount();
    }

    /**
     * Applied to each new fragment and again to existing ones on every accepted size change.
     */
    private void updateSpreadFragment(SpreadViewModel spreadViewModel, SpreadFragment fragment) {
        fragment.setForceOnePageLayout(this.shouldForceOnePageLayout(spreadViewModel));
        fragment.setOrientation(this.mOrientation);
    }
}
