/*
 * Shows one spread of an issue (one or two pages) inside a zoomable view, either as an interactive
 * reading page or as a thumbnail. set() binds a SpreadViewModel: it reuses or creates PageViews
 * inside the inner ZoomContainerView and, when interactive, attaches HTML and crossword overlays
 * and configures the bookmark button row. ZoomContainerView lays the pages out at frames computed
 * by the spread model, and the union of those frames becomes the zoom content rect. The zoom
 * callbacks switch pages to high-resolution images while zooming and restore them afterwards, and
 * onPan keeps each page's visible rect in step with the viewport. set() must run before layout,
 * zoom, dispose or appearance calls, because most of those iterate mPageViews, which is null until
 * then and again after recycle().
 */
package fi.selbenix.maggio.reader.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.DoubleTapListener;
import fi.selbenix.ads.KeyValueStore;
import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.analytics.AnalyticsUtils;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.AdsPrivateApi;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel;
import fi.selbenix.maggio.reader.crosswords.PageViewPuzzlesManager;
import fi.selbenix.maggio.reader.model.HtmlOverlay;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.util.ImagePurpose;

import java.util.ArrayList;
import java.util.List;

/**
 * Android lint warns when a custom View lacks the standard constructors that XML inflation uses;
 * both constructors here take extra arguments, so this view is only created in code.
 */
@SuppressLint("ViewConstructor")
public class SpreadView extends ZoomView {
    /**
     * Model bound by set(); null until the first call, yet the layout and measure code
     * dereferences it whenever page views exist.
     */
    private SpreadViewModel mSpread;
    /**
     * Device orientation given to page views and analytics; the page orientation used for
     * rendering can differ when the spread forces one.
     */
    private Orientation mOrientation;
    /**
     * True for the full reading view, false for thumbnails; it decides how images are sized,
     * whether frames are laid out as thumbnails, whether overlays are attached, and whether the
     * view is clickable.
     */
    private boolean mInteractive;
    private boolean mForceOnePageLayout;
    private final DisplayMetrics mDisplayMetrics;
    private PageView mLeftPageView;
    private PageView mRightPageView;
    /**
     * Page views in the same order as mSpread.getPages(); null before set() and after recycle().
     */
    private ArrayList<PageView> mPageViews;
    /**
     * Image sizes captured in onZoomingBegan and put back in onZoomingEnded, which then clears
     * both fields.
     */
    private IntSize mPreZoomLeftPageImageSize;
    private IntSize mPreZoomRightPageImageSize;
    /**
     * Set by set() so that the next layout pass runs even when the bounds have not changed; the
     * container's onLayout checks it too, and SpreadView.onLayout clears it only after laying out
     * the container.
     */
    private boolean mForceLayout;
    /**
     * Guards canBeZoomed and makes didAppearAt and didDisappear act only on a real state change.
     */
    private boolean mAppeared;
    private boolean mEnableCrosswords;

    /**
     * Reused on every draw to avoid allocating a Paint per frame; its colour and stroke are reset
     * before each use.
     */
    private Paint mSelectedFramePainter = new Paint();
    private boolean mSelected = false;
    private BookmarksGateway mBookmarksGateway;
    private String mIssuePresentationIdentifier;
    /**
     * Colour of the selection frame and of the tint on a bookmarked spread's button; the short
     * constructor passes 0.
     */
    private int mSelectedColor;
    private ImageButton mBookmarksButton;
    private ImageButton mShareButton;
    private View mButtonsContainer;
    /**
     * Base purpose value that is combined through ImagePurpose.withSizeNormal or withSizeThumbnail
     * whenever an image size is requested.
     */
    private int mImagePurpose;

    private ZoomContainerView mZoomContainerView;

    /**
     * Holds the PageViews and is the view given to setZoomedView, so zoom gestures act on it while
     * the button row stays outside it.
     */
    public class ZoomContainerView extends ViewGroup {
        public ZoomContainerView(Context context) {
            super(context);
        }

        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b) {
            // Layout work is skipped unless the bounds changed or set() forced it; while zoomed
            // nothing is repositioned either, so pages keep their places under the zoom transform.
            if (!changed && !mForceLayout) {
                return;
            }

            final int width = r - l;
            final int height = b - t;
            if (!isZoomed()) {
                // The first frame object itself becomes the union accumulator; union only runs
                // after that page has already been laid out with it, so its layout is unaffected.
                Rect rect = null;
                for (PageView pageView : getPageViews()) {
                    PageViewModel page = pageView.getPage();
                    // Same arguments as in onMeasure, so the measured and laid-out sizes of each
                    // page match.
                    Rect pageFrame = mSpread.frameForPage(page,
                                                          new Size(width, height),
                                                          pageView.getSpreadOrientation(),
                                                          !mForceOnePageLayout,
                                                          mForceOnePageLayout,
                                                          true,
                                                          !mInteractive);
                    // Interactive pages render at their on-screen frame size and start fully
                    // visible; thumbnails instead request the page's own optimal thumbnail size
                    // and keep their previous image size if that is null.
                    if (mInteractive) {
                        pageView.setImageSize(pageFrame.width(), pageFrame.height(), ImagePurpose.withSizeNormal(mImagePurpose));
                        pageView.setVisibleRect(0, 0, pageFrame.width(), pageFrame.height());
                    } else {
                        Size size = pageView.optimalThumbnailSize();
                        if (size != null) {
                            pageView.setImageSize(size.getIntSize(), ImagePurpose.withSizeThumbnail(mImagePurpose));
                        } else {
                            Log.warn("Optimal thumbnail size is null.");
                        }
                    }

                    pageView.layout(pageFrame.left, pageFrame.top, pageFrame.right, pageFrame.bottom);

                    if (rect == null) {
                        rect = pageFrame;
                    } else {
                        rect.union(pageFrame);
                    }
                }

                // The union of all page frames becomes the zoomable content; for example, frames
                // (0,0,500,700) and (500,0,1000,700) give (0,0,1000,700).
                setContentRect(rect);
            }
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The container takes whatever size it is offered; each page child is then measured
            // exactly to its spread frame.
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(width, height);

            final ArrayList<PageView> pageViews = getPageViews();
            // No pages are bound before set() or after recycle(), so only the container's own size
            // is set.
            if (pageViews == null) {
                return;
            }

            for (PageView pageView : getPageViews()) {
                PageViewModel page = pageView.getPage();
                Rect pageFrame = mSpread.frameForPage(page,
                                                      new Size(width, height),
                                                      pageView.getSpreadOrientation(),
                                                      !mForceOnePageLayout,
                                                      mForceOnePageLayout,
                                                      true,
                                                      !mInteractive);
                measureChild(pageView,
                             MeasureSpec.makeMeasureSpec(pageFrame.width(), MeasureSpec.EXACTLY),
                             MeasureSpec.makeMeasureSpec(pageFrame.height(), MeasureSpec.EXACTLY));
            }
        }

        public void recycle() {
            // Removes children from last to first so that the indices still to be visited do not
            // shift.
            for (int i = getChildCount() - 1; i >= 0; --i) {
                removeView(getChildAt(i));
            }
        }
    }

    /**
     * Delegates with no selected colour and no bookmarks gateway, so the bookmark button is never
     * shown.
     */
    public SpreadView(Context context, int imagePurpose, String issuePresentationIdentifier, boolean enableCrosswords) {
        this(context, imagePurpose, 0, null, issuePresentationIdentifier, enableCrosswords);
    }

    /**
     * The button row is inflated and added to the SpreadView itself as a sibling of the container,
     * after the container, so it is not inside the zoomed view.
     */
    public SpreadView(Context context, int imagePurpose, int selectedColor, @Nullable BookmarksGateway bookmarksGateway, String issuePresentationIdentifier, boolean enableCrosswords) {
        super(context);

        mImagePurpose = imagePurpose;
        mSelectedColor = selectedColor;
        mBookmarksGateway = bookmarksGateway;
        mIssuePresentationIdentifier = issuePresentationIdentifier;
        mEnableCrosswords = enableCrosswords;

        mZoomContainerView = new ZoomContainerView(context);
        mZoomContainerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mZoomContainerView);

        // From here on the ZoomView base scales and translates the container rather than this
        // view.
        setZoomedView(mZoomContainerView);

        if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            setBackgroundColor(0xFF00FF88);
            mZoomContainerView.setBackgroundColor(0xFFFF0000);
        }

        // Screen density converts overlay intrinsic sizes from dp to pixels and is handed to the
        // crossword manager.
        mDisplayMetrics = getResources().getDisplayMetrics();

        mButtonsContainer = View.inflate(context, R.layout.spread_buttons, null);
        addView(mButtonsContainer);
    }

    @Override
    public boolean canBeZoomed() {
        // Zooming stays off until didAppearAt has run and is off again after didDisappear,
        // whatever the base class allows.
        return mAppeared && super.canBeZoomed();
    }

    public PageView getLeftPageView() {
        return mLeftPageView;
    }

    public ArrayList<PageView> getPageViews() {
        return mPageViews;
    }

    public PageView getRightPageView() {
        return mRightPageView;
    }

    /**
     * @return The page view closest to the center of the screen. If only
     *         one of the left and right page views exists, returns it; if
     *         there are none, returns null.
     */
    public PageView getCentermostPageView() {
        // With only one page view, that view is the answer without any geometry.
        if (getLeftPageView() == null) {
            return getRightPageView();
        }

        if (getRightPageView() == null) {
            return getLeftPageView();
        }

        // The fold is measured from both sides in screen coordinates: the left page's right edge
        // and the right page's left edge, each mapped by the current scale and translation.
        // Example: width 1080 gives a middle of 540; with scale 2, translate -600, a left page at
        // x 0 of width 500 and a right page at x 500, both edges land at 400, left of 540, so the
        // right page is returned.
        final float screenMid = getWidth() / 2.0f;
        final float leftHorizontalMid = (getLeftPageView().getX() + getLeftPageView().getWidth())
                * getCurrentScale() + getCurrentTranslateX();
        final float rightHorizontalMid = getRightPageView().getX() * getCurrentScale() + getCurrentTranslateX();

        if (leftHorizontalMid > screenMid || rightHorizontalMid > screenMid) {
            // Return the left view if either page edge at the fold lies right of the screen's horizontal middle
            return getLeftPageView();
        }

        return getRightPageView();
    }

    public SpreadViewModel getSpread() {
        return mSpread;
    }

    public boolean isInteractive() {
        return mInteractive;
    }

    /**
     * Requires set() to have run, since it iterates mPageViews directly.
     */
    public void dispose() {
        for (PageView pageView : mPageViews) {
            pageView.dispose();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // The base class measures first; the container is then sized to the full view only when
        // not zoomed, so page frames are not recomputed in the middle of a zoom.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!isZoomed()) {
            measureChild(mZoomContainerView,
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        if (mButtonsContainer != null) {
            // A spec of 0 means UNSPECIFIED with size 0, so the button row takes its natural size,
            // which onLayout reads back.
            mButtonsContainer.measure(0, 0);
        }
    }


    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The base layout always runs, even when the rest of this method returns early.
        super.onLayout(changed, l, t, r, b);

        final int width = r - l;
        final int height = b - t;

        if (!changed && !mForceLayout) {
            return;
        }

        if (!isZoomed()) {
            // Laying out the container runs its onLayout at once, while mForceLayout is still
            // true, so the page frames are refreshed before the flag is cleared.
            mZoomContainerView.layout(0, 0, width, height);
            mForceLayout = false;
        }

        if (mPageViews != null) {
            // Maximum zoom is the largest ratio of a page's maximum zoomed width to its current
            // on-screen width, never below 1. Example: a page view 540 px wide whose maximum
            // zoomed view is 2160 px wide gives 4.0.
            float maxZoom = 1.0f;
            for (PageView pageView : mPageViews) {
                final PageViewModel page = pageView.getPage();
                final Orientation pageOrientation = pageView.getPageOrientation();
                if (page == null || pageOrientation == null) {
                    Log.warn("Page or orientation is null.");
                } else {
                    IntSize pageImageSize = page.maximumZoomedViewSizeForOrientation(pageOrientation).getIntSize();
                    float zoom = (float) pageImageSize.width / pageView.getWidth();
                    maxZoom = Math.max(maxZoom, zoom);

                    // Overlays are repositioned per page here because their size and origin follow
                    // the page view's frame.
                    layoutOverlayViews(pageView);
                }
            }

            setMinZoom(1.0f);
            setMaxZoom(maxZoom);
        } else {
            setMinZoom(1.0f);
            setMaxZoom(1.0f);
        }

        // Buttons are placed only on a selected spread with at least one enabled button; otherwise
        // they keep their previous position.
        boolean shouldLayoutButtons = mSelected && mButtonsContainer != null &&
                (areBookmarksEnabled() || isShareEnabled());
        if (shouldLayoutButtons) {
            int buttonContainerWidth = mButtonsContainer.getMeasuredWidth();
            int buttonContainerHeight = mButtonsContainer.getMeasuredHeight();
            // Centred horizontally and resting on the inside of the selection frame. Example:
            // width 1080 and a row 200 wide give left 440; height 1920, frame 8 and a row 120 high
            // give top 1792.
            int left = (width - buttonContainerWidth) / 2;
            int top = Math.round(height - getResources().getDimension(R.dimen.maggio_selected_spread_frame_width) - buttonContainerHeight);
            mButtonsContainer.layout(left, top, left + buttonContainerWidth, top + buttonContainerHeight);
        }
    }

    @Override
    public void onZoomingBegan() {
        // The current image sizes are saved first so that onZoomingEnded can go back to them.
        if (getLeftPageView() != null) {
            mPreZoomLeftPageImageSize = getLeftPageView().getImageSize();
        } else {
            mPreZoomLeftPageImageSize = null;
        }

        if (getRightPageView() != null) {
            mPreZoomRightPageImageSize = getRightPageView().getImageSize();
        } else {
            mPreZoomRightPageImageSize = null;
        }

        // Every page then requests its maximum render size so that zoomed content stays sharp;
        // requires set() to have run.
        for (PageView pageView : mPageViews) {
            PageViewModel page = pageView.getPage();
            Orientation pageOrientation = pageView.getPageOrientation();
            if (page == null || pageOrientation == null) {
                Log.warn("Page or orientation is null.");
            } else {
                IntSize size = page.maximumZoomedRenderSizeForOrientation(pageOrientation);
                pageView.setImageSize(size, ImagePurpose.withSizeNormal(mImagePurpose));
            }
        }
    }

    @Override
    public void onZoomingWillEnd() {

    }

    @Override
    public void onZoomingEnded() {
        // Each page returns to its pre-zoom size and becomes fully visible again at rest.
        if (getLeftPageView() != null && mPreZoomLeftPageImageSize != null) {
            getLeftPageView().setImageSize(mPreZoomLeftPageImageSize, ImagePurpose.withSizeNormal(mImagePurpose));
            getLeftPageView().setVisibleRect(0, 0, mPreZoomLeftPageImageSize.width, mPreZoomLeftPageImageSize.height);
        } else {
            Log.error("Pre-zoom image size is null");
        }

        if (getRightPageView() != null  && mPreZoomRightPageImageSize != null) {
            getRightPageView().setImageSize(mPreZoomRightPageImageSize, ImagePurpose.withSizeNormal(mImagePurpose));
            getRightPageView().setVisibleRect(0, 0, mPreZoomRightPageImageSize.width, mPreZoomRightPageImageSize.height);
        } else {
            Log.error("Pre-zoom image size is null");
        }

        // Cleared so a later zoom end cannot reuse sizes from an earlier gesture.
        mPreZoomLeftPageImageSize = null;
        mPreZoomRightPageImageSize = null;
    }

    @Override
    public void onPan(float translateDiffX, float translateDiffY) {
        // Converts the viewport into page coordinates: translate and scale give the content offset
        // in screen pixels, and dividing by the scale gives content units. Example: scale 2,
        // origin 0, translateDiffX -400 and width 1080 give contentMinX 400, pageMinX 200 and
        // pageMaxX 740.
        final float contentScale = getCurrentScale();
        final float contentX = getContentOriginX();
        final float contentY = getContentOriginY();

        final int contentMinX = (int) (-translateDiffX - contentX * contentScale);
        final int contentMinY = (int) (-translateDiffY - contentY * contentScale);
        final int pageMinX = (int) (contentMinX / contentScale);
        final int pageMinY = (int) (contentMinY / contentScale);
        final int pageMaxX = (int) ((contentMinX + getWidth()) / contentScale);
        final int pageMaxY = (int) ((contentMinY + getHeight()) / contentScale);

        // With two pages, the left page's rect is clamped to its width, and the right page's rect
        // is shifted left by the left page's width and offset. Continuing the example with
        // pageWidth 540 and pageDiffX 0: left gets x 200..540 and right gets x clamp(-340)=0..200.
        // Vertical values are only shifted by each page's top, not clamped.
        if (mLeftPageView != null && mRightPageView != null) {
            final int pageWidth = mLeftPageView.getWidth();
            final int pageDiffX = (int) (mLeftPageView.getLeft() - contentX);
            final int pageDiffY = (int) (mLeftPageView.getTop() - contentY);
            mLeftPageView.setVisibleRect(Helpers.clamp(pageMinX, 0, pageWidth),
                                         pageMinY - pageDiffY,
                                         Helpers.clamp(pageMaxX, 0, pageWidth),
                                         pageMaxY - pageDiffY);

            final int pageWidth2 = mRightPageView.getRight();
            final int pageDiffY2 = (int) (mRightPageView.getTop() - contentY);
            mRightPageView.setVisibleRect(Helpers.clamp(pageMinX - pageWidth - pageDiffX, 0, pageWidth2),
                                          pageMinY - pageDiffY2,
                                          Helpers.clamp(pageMaxX - pageWidth - pageDiffX, 0, pageWidth2),
                                          pageMaxY - pageDiffY2);

        } else if (mLeftPageView != null) {
            // A single page takes the viewport rect as computed, without clamping.
            mLeftPageView.setVisibleRect(pageMinX, pageMinY, pageMaxX, pageMaxY);
        } else if (mRightPageView != null) {
            mRightPageView.setVisibleRect(pageMinX, pageMinY, pageMaxX, pageMaxY);
        }
    }

    public void recycle() {
        // Empties the container, detaches it and drops the zoom listener before recycling each
        // page view; mPageViews must still be non-null here and is null afterwards.
        mZoomContainerView.recycle();
        removeView(mZoomContainerView);
        setZoomViewListener(null);

        final ArrayList<PageView> pageViews = getPageViews();
        for (PageView pageView : pageViews) {
            pageView.recycle();
        }

        mPageViews = null;
    }

    public void set(final SpreadViewModel newSpread, final Orientation newOrientation, final boolean newInteractive) {
        if (Log.isDebug()) {
            Log.debug("set, spread: " + newSpread);
        }

        // Compared by reference, so an equal but distinct spread model still rebuilds the view.
        if (mSpread == newSpread && mOrientation == newOrientation && mInteractive == newInteractive) {
            return;
        }

        mSpread = newSpread;
        mOrientation = newOrientation;
        mInteractive = newInteractive;

        setClickable(mInteractive);

        // A spread with a forced page orientation renders its pages that way regardless of the
        // device orientation.
        final Orientation pageOrientation = mSpread.hasForcedPageOrientation() ? mSpread.getForcedPageOrientation() : mOrientation;

        final ArrayList<PageView> oldPageViews;
        // The old list is copied so that taking views from its front does not modify mPageViews,
        // which is only replaced at the end.
        if (mPageViews != null) {
            oldPageViews = new ArrayList<>();
            for (final PageView oldPageView : mPageViews) {
                oldPageViews.add(oldPageView);
            }
        } else {
            oldPageViews = null;
        }

        mLeftPageView = null;
        mRightPageView = null;

        boolean leftPageReused = false;
        boolean rightPageReused = false;

        final ArrayList<PageView> newPageViews = new ArrayList<>();
        for (final PageViewModel page : mSpread.getPages()) {
            PageView pageView;
            boolean pageViewIsNew = true;

            // Old views are reused in order from the front. Example: two old views and a one-page
            // spread reuse the first view, and the second is removed below; a two-page spread
            // after a one-page one reuses one view and creates another.
            if (oldPageViews != null && oldPageViews.size() > 0) {
                pageView = oldPageViews.get(0);
                oldPageViews.remove(0);
                pageViewIsNew = false;
            } else {
                pageView = new PageView(getContext(), Maggio.getInstance().getImageRenderQueue(), mIssuePresentationIdentifier);
            }

            pageView.set(page, pageOrientation, mOrientation, mInteractive);

            // Pages are matched by reference; a page that is neither the left nor the right page
            // is still kept in mPageViews.
            if (mSpread.getLeftPage() == page) {
                mLeftPageView = pageView;
                leftPageReused = !pageViewIsNew;
            } else if (mSpread.getRightPage() == page) {
                mRightPageView = pageView;
                rightPageReused = !pageViewIsNew;
            }

            newPageViews.add(pageView);

            // Reused views are already children of the container, so only new ones are added.
            if (pageViewIsNew) {
                mZoomContainerView.addView(pageView);
            }

            if (mInteractive) {
                configureOverlay(pageOrientation, page, pageView);
            } else {
                // Runs once per page in the non-interactive case, so thumbnails carry no web view
                // overlays.
                removeAllAuxiliaryViews();
            }
        }

        // Remove previous page views that were not reused
        if (oldPageViews != null) {
            for (PageView pageView : oldPageViews) {
                pageView.didDisappear();
                mZoomContainerView.removeView(pageView);
            }
        }

        // Only reused views are told to refresh their image after being rebound.
        if (leftPageReused) {
            mLeftPageView.updateImage();
        }

        if (rightPageReused) {
            mRightPageView.updateImage();
        }

        if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            if (mLeftPageView != null) {
                mLeftPageView.setBackgroundColor(0xFF8F7845);
            }

            if (mRightPageView != null) {
                mRightPageView.setBackgroundColor(0xFF45788F);
            }
        }

        // The new list is published last, after the left and right views are fixed, and the forced
        // layout then recomputes frames for it.
        mPageViews = newPageViews;
        mForceLayout = true;
        configureButtons();
        // A layout request issued from inside a layout pass is avoided; when set() is called
        // during layout, the forced flag is picked up by the ongoing pass.
        if (!isInLayout()) {
            requestLayout();
        }
    }

    private void configureButtons() {
        // Buttons are looked up again on each call, and the tint is reset every time, because the
        // same view is rebound to other spreads.
        mBookmarksButton = mButtonsContainer.findViewById(R.id.bookmarkButton);
        if (!areBookmarksEnabled()) {
            mBookmarksButton.setVisibility(GONE);
        } else {
            mBookmarksButton.setVisibility(VISIBLE);

            // Bookmarked spreads get the selected tint and others get the unbookmarked tint, so a
            // reused button does not keep the tint of its previous spread.
            if (isBookmark()) {
                // isBookmark queries the gateway, which is only reached when a gateway exists.
                mBookmarksButton.setColorFilter(mSelectedColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                mBookmarksButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }

            configureBookmarkClickListener(mBookmarksButton);
        }

        mShareButton = mButtonsContainer.findViewById(R.id.shareButton);
        if (!isShareEnabled()) {
            mShareButton.setVisibility(View.GONE);
        } else {
            mShareButton.setVisibility(VISIBLE);
        }
    }

    public void setForceOnePageLayout(boolean forceOnePage) {
        // Only an actual change triggers a layout request.
        if (mForceOnePageLayout == forceOnePage) {
            return;
        }

        mForceOnePageLayout = forceOnePage;
        if (!isInLayout()) {
            requestLayout();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // The layout request lets onLayout place or skip the button row for the new state.
        mSelected = selected;
        requestLayout();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The frame is drawn after the children so it sits on top of the pages.
        super.dispatchDraw(canvas);

        // Draw Selection
        if (mSelected) {
            mSelectedFramePainter.setColor(mSelectedColor);
            mSelectedFramePainter.setStyle(Paint.Style.STROKE);
            // The stroke is centred on the view's edges, so only the inner half of its width is
            // visible.
            mSelectedFramePainter.setStrokeWidth(getResources().getDimension(R.dimen.maggio_selected_spread_frame_width));
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mSelectedFramePainter);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Events on left page
        if (mLeftPageView != null && mLeftPageView.handlesLinks()) {
            // Copies of every event go to link-handling page views before normal dispatch; the
            // result returned comes from super alone, so page views cannot consume the event.
            forwardTouchEvent(mLeftPageView, event);
        }

        // Events on right page
        if (mRightPageView != null && mRightPageView.handlesLinks()) {
            forwardTouchEvent(mRightPageView, event);
        }

        return super.dispatchTouchEvent(event);
    }

    private void forwardTouchEvent(PageView pageView, MotionEvent event) {
        // Works on a copy so the original event keeps its coordinates for
        // super.dispatchTouchEvent.
        final MotionEvent e = MotionEvent.obtain(event);

        // Offset the touch event coordinates into the zoom container's space
        final int clipX = getScrollX() - mZoomContainerView.getLeft();
        final int clipY = getScrollY() - mZoomContainerView.getTop();
        e.offsetLocation(clipX, clipY);

        // Transform the touch event by the inverse of the ZoomContainerView's transformation matrix
        final Matrix zoomContainerViewMatrixInverse = new Matrix();
        final Matrix zoomContainerViewMatrix = mZoomContainerView.getMatrix();
        if (!zoomContainerViewMatrix.isIdentity()) {
            if (zoomContainerViewMatrix.invert(zoomContainerViewMatrixInverse)) {
                e.transform(zoomContainerViewMatrixInverse);
            } else {
                // When the matrix cannot be inverted, the event continues untransformed rather
                // than being dropped.
                Log.error("Matrix cannot be inverted for PageView '" + pageView + "'.");
            }
        }

        // Offset the event coordinates by the page view position
        final int x = mZoomContainerView.getScrollX() - pageView.getLeft();
        final int y = mZoomContainerView.getScrollY() - pageView.getTop();
        e.offsetLocation(x, y);

        // Transform the touch event by the inverse of the PageView's transformation matrix
        final Matrix pageViewMatrix = pageView.getMatrix();
        if (!pageViewMatrix.isIdentity()) {
            final Matrix pageViewMatrixInverse = new Matrix();
            if (pageViewMatrix.invert(pageViewMatrixInverse)) {
                e.transform(pageViewMatrixInverse);
            } else {
                Log.error("Matrix cannot be inverted for PageView '" + pageView + "'.");
            }
        }

        // We're only dispatching the event if it's inside the page view bounds
        boolean forwardEvent = true;
        // The right and bottom edges are exclusive, matching a page of that width and height in
        // pixels.
        if (e.getX() < 0.0f || e.getX() >= pageView.getWidth() ||
                e.getY() < 0.0f || e.getY() >= pageView.getHeight()) {
            forwardEvent = false;
        }

        if (forwardEvent) {
            pageView.onSpreadViewTouchEvent(e);
        }
    }

    public void didAppearAt(final Page page) {
        // Pages are matched by GUID, so any page view showing the given page is told it appeared,
        // on every call.
        for (final PageView pageView : mPageViews) {
            final PageViewModel pageViewModelPage = pageView.getPage();
            if (pageViewModelPage != null) {
                final String guid = pageViewModelPage.getPage().getGuid();
                if (guid != null && guid.equals(page.getGuid())) {
                    pageView.didAppear();
                }
            }
        }

        // The spread-level appearance runs only once until didDisappear resets mAppeared.
        if (mAppeared) {
            return;
        }

        Log.info("didAppear() " + this);
        mAppeared = true;

        for (final PageView pageView : mPageViews) {
            pageView.didAppearOnSpread();
        }
    }

    public void didDisappear() {
        didDisappear(false);
    }

    public void didDisappear(boolean dontResetZoom) {
        if (!mAppeared) {
            return;
        }

        Log.info("didDisappear() " + this);
        mAppeared = false;

        boolean activityIsFinishing = false;
        final Context context = getContext();
        // Contexts that are not an Activity count as not finishing.
        if (Activity.class.isInstance(context)) {
            final Activity activity = (Activity) context;
            activityIsFinishing = activity.isFinishing();
        }

        // Zoom is reset unless the caller asks to keep it or the activity is going away anyway.
        if (!dontResetZoom && !activityIsFinishing) {
            resetZoom();
        }

        for (PageView pageView : mPageViews) {
            pageView.didDisappear();
        }
    }

    @Override
    public String toString() {
        // Spread index, or "unknown" before set() has run.
        return super.toString() + "{ spreadIndex = " + (getSpread() != null ? getSpread().getIndexInIssue() : "unknown") + " }";
    }

    private void configureOverlay(@NonNull final Orientation pageOrientation, @NonNull final PageViewModel page, @NonNull PageView pageView) {
        // Web view overlays first, then crosswords, for each interactive page.
        configureWebViewsOverlays(pageOrientation, page, pageView);
        configureCrosswordsOverlays(pageOrientation, page, pageView);
    }

    private void configureCrosswordsOverlays(@NonNull final Orientation pageOrientation, @NonNull final PageViewModel page, @NonNull PageView pageView) {
        if (!mEnableCrosswords) {
            return;
        }

        // Crosswords come from the page's model for the orientation it is rendered in.
        final PageOrientation pageOrientationModel = page.getPageOrientation(pageOrientation);

        final PageViewPuzzlesManager crosswordsManager = pageView.getPuzzlesManager();
        final CrosswordsPageModel crosswordsModel = pageOrientationModel.getCrosswords();

        // If there are no crosswords for the page, remove the existing crosswords manager and return
        if (crosswordsModel == null) {
            if (crosswordsManager != null) {
                crosswordsManager.invalidate();
                pageView.setPuzzlesManager(null);
            }

            return;
        }

        // Even when crosswords exist, the old manager is invalidated and replaced, so a rebound
        // page view never keeps puzzle state from its previous page.
        if (crosswordsManager != null) {
            crosswordsManager.invalidate();
        }

        // The callback reports the start of crossword filling to the presentation's analytics
        // listener, with the page's indices, titles and the device orientation; nothing is
        // reported if the presentation is not found.
        pageView.setPuzzlesManager(new PageViewPuzzlesManager(this, crosswordsModel, mDisplayMetrics.density, page.getIssue().getIssueBasePath().getAbsolutePath(), () -> {
            final Maggio maggio = Maggio.getInstance();
            final Maggio.IssuePresentationInfo presentationInfo = maggio.getPresentationInfo(mIssuePresentationIdentifier);

            if (presentationInfo != null) {
                presentationInfo.getAnalyticsListener().onDidStartFillingCrossword(null, page.getIndexInIssue(), page.getContentIndexInIssue(), page.getTitle(), page.getKicker(), page.getAnalyticsID(), AnalyticsUtils.getAnalyticsOrientation(mOrientation));
            }

            return null;
        }));
    }

    private void configureWebViewsOverlays(@NonNull final Orientation pageOrientation, @NonNull final PageViewModel page, @NonNull PageView pageView) {
        final HtmlOverlay overlay = getHtmlOverlay(page.getPageOrientation(pageOrientation));

        // Page views store their web views as a list, but only the first entry is used.
        final ArrayList<MraidWebViewWrapper> existingWebViewWrappers = pageView.getWebViewWrappers();

        // If there is no overlay for the page, there should not be any wrapped webviews
        if (overlay == null) {
            // Remove existing webviews
            if (existingWebViewWrappers != null) {
                for (final MraidWebViewWrapper webViewWrapper : existingWebViewWrappers) {
                    removeAuxiliaryView(webViewWrapper.getWebView());
                }
                pageView.setWebViewWrappers(null);
            }

            return;
        }

        final String url = page.getIndexHtmlPathUrl(overlay);

        final MraidWebViewWrapper existingWebViewWrapper;
        if (existingWebViewWrappers != null) {
            // Only one webview per page view is supported
            existingWebViewWrapper = existingWebViewWrappers.get(0);
        } else {
            existingWebViewWrapper = null;
        }

        // Reuse needs a non-null stored URL that equals the new one; any other case builds a new
        // web view.
        final boolean urlIsEqualToExistingWebViewWrapperUrl = existingWebViewWrapper != null && existingWebViewWrapper.getUrl() != null && existingWebViewWrapper.getUrl().equals(url);
        if (urlIsEqualToExistingWebViewWrapperUrl) {
            // A reused page view with the same overlay doesn't need a new webview,
            // so just make sure the overlay is visible by bringing it to front
            existingWebViewWrapper.getWebView().bringToFront();
        } else {
            // Remove the existing content view
            if (existingWebViewWrapper != null) {
                removeAuxiliaryView(existingWebViewWrapper.getWebView());
            }

            // Create a content view for the overlay
            final MraidWebViewWrapper webViewWrapper = createWebViewWrapper(url);
            // The web view is registered as an auxiliary view of the zoom view, and the wrapper
            // list on the page view is what later layout and removal find it by.
            addAuxiliaryView(new AuxiliaryView(webViewWrapper.getWebView()));

            // Track the content view through its wrapper
            final ArrayList<MraidWebViewWrapper> webViewWrappers = new ArrayList<>();
            webViewWrappers.add(webViewWrapper);
            pageView.setWebViewWrappers(webViewWrappers);
        }
    }

    @NonNull
    private MraidWebViewWrapper createWebViewWrapper(final String url) {
        final Context context = getContext();
        final Maggio maggio = Maggio.getInstance();
        final KeyValueStore globalKeyValueStore = Maggio.getGlobalKeyValueStore(context);
        final MraidWebViewWrapper webViewWrapper = new MraidWebViewWrapper(context, globalKeyValueStore, AdsPrivateApi.getNativeRequestQueue(maggio.getAdManager()));
        // Double taps inside the web view are converted into zoom-view coordinates and handed to
        // SpreadView.onDoubleTap, so double-tap zoom also works over overlays.
        webViewWrapper.setDoubleTapListener(new DoubleTapListener() {
            @Override
            public void onDoubleTap(MotionEvent motionEvent) {
                MotionEvent convertedMotionEvent = convertAuxiliaryViewEventCoordinatesToZoomView(webViewWrapper.getWebView(), motionEvent);
                SpreadView.this.onDoubleTap(convertedMotionEvent);
            }
        });
        // A transparent background lets the page image show through the HTML overlay.
        webViewWrapper.getWebView().setBackgroundColor(Color.TRANSPARENT);
        webViewWrapper.getWebView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webViewWrapper.setUrl(url);
        webViewWrapper.load();

        return webViewWrapper;
    }

    private void layoutOverlayViews(@NonNull final PageView pageView) {
        layoutWebViews(pageView);

        layoutCrosswords(pageView);

        // The content transform is refreshed after the overlays for this page have been
        // positioned.
        updateContentTransform();
    }

    private void layoutCrosswords(@NonNull final PageView pageView) {
        // Pages without crosswords have no manager and need no layout.
        final PageViewPuzzlesManager crosswordsManager = pageView.getPuzzlesManager();

        if (crosswordsManager == null) {
            return;
        }

        final PageViewModel page = pageView.getPage();
        final Orientation pageOrientation = pageView.getPageOrientation();

        if (page == null || pageOrientation == null) {
            Log.warn("Page or orientation is null.");
            return;
        }

        // Passes the model page size plus the page view's frame; note the order top, left, width,
        // height.
        crosswordsManager.updateLayout(
                page.getPageOrientation(pageOrientation).getPageSize(),
                pageView.getTop(),
                pageView.getLeft(),
                pageView.getWidth(),
                pageView.getHeight());
    }


    private void layoutWebViews(@NonNull final PageView pageView) {
        // If the webview(s) are not yet created, return
        if (pageView.getWebViewWrappers() == null) {
            return;
        }

        // If there are no webviews, return
        if (pageView.getWebViewWrappers().size() == 0) {
            return;
        }

        // Only one webview per page view is supported
        final MraidWebViewWrapper existingWebViewWrapper = pageView.getWebViewWrappers().get(0);

        final Orientation pageOrientation = pageView.getPageOrientation();
        final PageViewModel page = pageView.getPage();

        if (page == null || pageOrientation == null) {
            Log.warn("Page or orientation is null.");
            return;
        }

        final HtmlOverlay overlay = getHtmlOverlay(page.getPageOrientation(pageOrientation));

        if (overlay == null) {
            Log.error("No overlay found.");
            return;
        }

        // The web view is laid out at the overlay's intrinsic size in pixels and then scaled to
        // the page. Example: 320x480 dp at density 2 gives 640x960 px; on a page view 540x810,
        // scaleX is 0.84375 and the web view becomes 640x960 at the page origin.
        final float overlayWidth = overlay.getIntrinsicSize().width * mDisplayMetrics.density;
        final float overlayHeight = overlay.getIntrinsicSize().height * mDisplayMetrics.density;

        float scaleX = pageView.getWidth() / overlayWidth;
        float scaleY = pageView.getHeight() / overlayHeight;

        final int x = pageView.getLeft();
        final int y = pageView.getTop();
        final int width = (int) (pageView.getWidth() * (1.0f / scaleX));
        final int height = (int) (pageView.getHeight() * (1.0f / scaleY));

        existingWebViewWrapper.getWebView().layout(x, y, x + width, y + height);

        // Get a reference to the existing auxiliary view
        AuxiliaryView auxiliaryView = getAuxiliaryView(existingWebViewWrapper.getWebView());

        if (auxiliaryView == null) {
            Log.warn("Auxiliary view is null.");
            return;
        }

        // Apply the scale to the auxiliary view
        auxiliaryView.setOriginalScale(scaleX);

        // Apply the position of the page view to the auxiliary view
        auxiliaryView.setOriginalPosition(pageView.getLeft(), pageView.getTop());
    }

    private HtmlOverlay getHtmlOverlay(@Nullable final PageOrientation pageOrientation) {
        // Returns null for a missing orientation or a missing overlay list, which the callers
        // treat as no overlay.
        if (pageOrientation == null) {
            Log.error("pageOrientation is null");
            return null;
        }

        final List<HtmlOverlay> overlays = pageOrientation.getHtmlOverlays();

        if (overlays == null) {
            return null;
        }

        // Only the first overlay is used
        return overlays.get(0);
    }

    private void configureBookmarkClickListener(ImageButton bookmarksButton) {
        // While a request runs, the button is dimmed and disabled so it cannot be tapped again;
        // the callback restores it, switches the tint on success, and on failure shows a toast and
        // leaves the tint as it was.
        bookmarksButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBookmark()) {
                    mBookmarksButton.setAlpha(0.5F);
                    mBookmarksButton.setEnabled(false);
                    // Bookmarks are keyed by the first page's external index and the issue GUID,
                    // the same pair that isBookmark checks.
                    mBookmarksGateway.removeBookmark(mSpread.getFirstPage().getIndexForExternalUse(), mSpread.getSpread().getIssue().getGUID(), new BookmarksGateway.BookmarksGatewayCallback() {
                        @Override
                        public void onRequestFinished(boolean successful) {
                            mBookmarksButton.setAlpha(1f);
                            mBookmarksButton.setEnabled(true);

                            if(successful) {
                                mBookmarksButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                            } else {
                                Toast.makeText(getContext(),
                                        getResources().getString(R.string.ui_error_removing_bookmark),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    mBookmarksButton.setAlpha(0.5F);
                    mBookmarksButton.setEnabled(false);

                    final int pageIndex = mSpread.getFirstPage().getIndexForExternalUse();
                    // The description is built from the product name and the same page index used
                    // as the key.
                    final String description = getResources().getString(R.string.ui_bookmark_description_template, mSpread.getSpread().getIssue().getProductName(), pageIndex);
                    mBookmarksGateway.addBookmark(pageIndex, description, mSpread.getSpread().getIssue().getGUID(), new BookmarksGateway.BookmarksGatewayCallback() {
                        @Override
                        public void onRequestFinished(boolean successful) {
                            mBookmarksButton.setAlpha(1f);
                            mBookmarksButton.setEnabled(true);

                            if(successful) {
                                mBookmarksButton.setColorFilter(mSelectedColor, PorterDuff.Mode.SRC_ATOP);
                            } else {
                                Toast.makeText(getContext(),
                                        getResources().getString(R.string.ui_error_adding_bookmark),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });
    }

    private boolean areBookmarksEnabled() {
        // A gateway is only given through the long constructor, so the short one always disables
        // bookmarks.
        return mBookmarksGateway != null;
    }

    private boolean isShareEnabled() {
        return false;
    }

    private boolean isBookmark() {
        // Requires a non-null gateway; callers reach it only after areBookmarksEnabled or from the
        // click listener that is attached only in that case.
        return mBookmarksGateway.isPageBookmarked(mSpread.getFirstPage().getIndexForExternalUse(),
                mSpread.getSpread().getIssue().getGUID());
    }
}
