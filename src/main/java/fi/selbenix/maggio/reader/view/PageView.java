package fi.selbenix.maggio.reader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import fi.selbenix.ads.Ad;
import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AdView;
import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.ReferenceCount;
import fi.selbenix.maggio.reader.crosswords.PageViewPuzzlesManager;
import fi.selbenix.maggio.reader.model.ContentDataLink;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue;
import fi.selbenix.maggio.reader.rendering.TiledBitmap;
import fi.selbenix.maggio.reader.util.ImagePurpose;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Shows the rendered image of a single page orientation, and optionally an ad view on top of it.
 * Listens to the processing state of the page orientation and requests renderings from the
 * ImageRenderQueue.
 */
@SuppressLint("ViewConstructor")
public class PageView extends ViewGroup
    implements ImageRenderQueue.RenderListener, PageOrientation.Listener
{
    // The image view showing the rendered page image.
    private final TilingImageView mImageView;
    // Orientation of the spread this page is shown on.
    private Orientation mSpreadOrientation;
    // This view will only show the image of a single page orientation. This is the orientation of
    // this page, regardless of its position on the spread.
    private Orientation mPageOrientation;
    private IntSize mImageSize;
    private boolean mInteractive;
    private AdView mAdView;
    private ImageRenderQueue mImageRenderQueue;
    private PageViewModel mPage;
    private boolean mAppeared;
    private IssueViewModel mIssue;
    private int mImagePurpose;
    private ReferenceCount<TiledBitmap> mThumbnailBitmapHolder;
    private ReferenceCount<TiledBitmap> mBitmapHolder;
    // TiledBitmap ReferenceCounts held for this PageView.
    private final Set<ReferenceCount<TiledBitmap>> mTiles = new HashSet<>();
    private PageViewPuzzlesManager mPageViewPuzzlesManager;
    private boolean mHasImage;
    private MotionEvent mInitialSpreadViewTouchEvent;
    private boolean mCanHandleLinkTap;
    private boolean mHandleLinks;
    private ArrayList<MraidWebViewWrapper> mWebViewWrappers;
    private boolean mDisposed = false;
    private boolean mAttachedToWindow = false;
    private int mCurrentImageWidth;
    private final AdManager mAdManager;
    private String mIssuePresentationIdentifier;

    private static long sInstanceCount = 0;

    public PageView(final Context context, ImageRenderQueue imageRenderQueue, String presentationIdentifier) {
        super(context);
        updateBackgroundColor(false, null);
        mAdManager = Maggio.getInstance().getAdManager();

        mImageRenderQueue = imageRenderQueue;
        mIssuePresentationIdentifier = presentationIdentifier;

        // The image view is created even if the page is an advertisement; it is removed
        // when an AdView replaces it.
        mImageView = new TilingImageView(context);
        mImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if(IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            //noinspection UnnecessaryHexadecimalLiteral
            mImageView.setBackgroundColor(0x88000000);
        }
        addView(mImageView);
    }

    @Override
    public void finalize() throws Throwable {
        try {
            // Releases any references still held if the view is collected without dispose or
            // detach.
            releaseAllBitmaps();
        } finally {
            super.finalize();
        }
    }

    //
    // Public
    //

    public void didAppear() {
        if(null != mPageViewPuzzlesManager) {
            mPageViewPuzzlesManager.puzzlesDidAppear();
        }
    }

    /**
     Called when this view becomes visible on the current spread. Starts rendering the image.
     */
    public void didAppearOnSpread() {
        if(mAppeared) {
            return;
        }

        mAppeared = true;
        if(mAdView != null) {
            mAdView.didAppear();
        }
        Assertions.assertTrue(null!=mPage);
        Log.debug("APPEARANCE: PageView with page index " +
            mPage.getIndexInIssue() + " did appear, '" + this + "'.");
        startRenderingImage();
    }


    /**
     Called when this view is no longer visible on the current spread. Falls back to the
     thumbnail image if one is held.
     */
    public void didDisappear() {
        if(!mAppeared) {
            return;
        }

        mAppeared = false;
        Assertions.assertTrue(null!=mPage);
        Log.debug("APPEARANCE: PageView with page index " +
            mPage.getIndexInIssue() + " did disappear, '" + this + "'.");

        if(mAdView != null) {
            mAdView.didDisappear();
        }

        // Falls back to the held thumbnail once the page leaves the spread.
        if (mThumbnailBitmapHolder != null) {
            takeBitmap(mThumbnailBitmapHolder, true);
        }
    }


    /**
     Releases the bitmaps and the ad view, and cancels pending renderings. After this, received
     images are ignored.
     */
    public void dispose() {
        Log.verbose(toString());
        releaseAllBitmaps();
        removeAdView();
        if (mImageRenderQueue != null ) {
            mImageRenderQueue.cancelRenderings(this);
        }
        // Set last; onRenderImage checks it and ignores images that arrive afterwards.
        mDisposed = true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
        // Detaching drops the drawable and all bitmap references; onRenderImage ignores images
        // while detached.
        clearImageViewImage();
        mHasImage = false;
        Log.verbose(toString());
        releaseAllBitmaps();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Shares the current canvas through MaggioGlobals before drawing.
        MaggioGlobals.CANVAS.init(canvas);
        super.onDraw(canvas);
    }


    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int width = r - l;
        final int height = b - t;

        // The image view and any ad view both fill the whole page view, with the ad view drawn on
        // top.
        mImageView.layout(0, 0, width, height);
        if (null != mAdView) {
            mAdView.layout(0, 0, width, height);
        }
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
        mImageView.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        if (null != mAdView) {
            mAdView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }


    @Override public void onPageOrientationLargeImageProcessed(PageOrientation pageOrientation)
    {
        if ((mPage != null) && (mPageOrientation != null) &&
            (pageOrientation == mPage.getPageOrientation(mPageOrientation)))
        {
            Assertions.assertTrue(null != mImageSize);
            // Re-render when nothing is shown yet, or when the shown image is narrower than the
            // target. mCurrentImageWidth is -1 after set(), so any width counts as narrower.
            if (!mHasImage || mCurrentImageWidth < mImageSize.width) {
                startRenderingImage();
            }
        }
    }


    @Override public void onPageOrientationThumbnailsProcessed(PageOrientation pageOrientation)
    {
        if ((mPage != null) && (mPageOrientation != null) &&
            (pageOrientation == mPage.getPageOrientation(mPageOrientation)))
        {
            startRenderingImage();
        }
    }


    @Override
    public void onRenderImage
        (
            PageOrientation pageOrientation,
            int viewWidth,
            int viewHeight,
            ReferenceCount<TiledBitmap> bitmapHolder,
            int imagePurpose,
            boolean isFromCache
        )
    {
        // The received image may be out of sync with the page currently set on this view,
        // so this is checked below.
        if (mIssue == null || bitmapHolder == null) {
            Log.error("no issue or bitmap null, skipping, mIssue: " + mIssue);
            return;
        }

        if (mDisposed) {
            Log.debug("View has been disposed: " + toString());
            return;
        }

        if (!mAttachedToWindow) {
            Log.debug("View isn't attached to window, ignoring: " + toString());
            return;
        }
        // From here on this PageView holds a reference to the TiledBitmap until it is released.
        bitmapHolder.retain();

        Log.verbose("Retain image " + bitmapHolder.getObject().toString() + ", " + toString());
        TiledBitmap tiledBitmap = bitmapHolder.getObject();

        if(Log.isDebug()) {
            Log.debug("onRenderImage, " +
                ", pageIndex: " + pageOrientation.getPage().getIndexInIssue() +
                ", imagePurpose: " + ImagePurpose.toString(imagePurpose) +
                ", width: " + viewWidth +
                ", height: " + viewHeight +
                ", bitmap: " + tiledBitmap.width + "x" + tiledBitmap.height +
                ", isFromCache: " + isFromCache
            );
        }

        // If the page or orientation shown by this view no longer matches the received image,
        // ignore the image.
        PageViewModel currentPage = getPage();
        // Compares the underlying page object and orientation, because the view may have been
        // reused for another page while the render was queued.
        if (currentPage == null ||
            pageOrientation.getPage() != currentPage.getPage() ||
            pageOrientation.getOrientation() != mPageOrientation)
        {
            Log.verbose("Not using image: " + toString());
            bitmapHolder.release();
            if(Log.isDebug()) {
                Log.debug("page or orientation changed, not using this image");
            }
            return;
        }

        final int bitmapWidth = tiledBitmap.width;
        final int bitmapHeight = tiledBitmap.height;
        boolean isThumbnail = ImagePurpose.isSizeThumbnail(imagePurpose);
        // When tiling is on and a full-size image is already held, an incoming thumbnail is added
        // without clearing the existing tiles or releasing mBitmapHolder.
        boolean replaceTiles = mImageView.isTilesEnabled() && isThumbnail && mBitmapHolder != null;

        Assertions.assertTrue(null!=mImageSize);
        // An image at least as wide is already shown and this one doesn't match mImageSize, so it
        // is dropped.
        if (mHasImage && mCurrentImageWidth >= bitmapWidth &&
                !mImageSize.equals(bitmapWidth, bitmapHeight) &&
                !replaceTiles) {
            // An image is already set and the received one doesn't match the expected size.
            if(Log.isDebug()) {
                Assertions.assertTrue(null!=mPage);
                Log.warn("image received not of expected size, not using this image" +
                    ", pageIndex: " + mPage.getIndexInIssue() +
                    ", mCurrentImageWidth: " + mCurrentImageWidth +
                    ", mImageSize: " + mImageSize +
                    ", new size: " + bitmapWidth + "x" + bitmapHeight
                );
            }
            bitmapHolder.release();
            return;
        }

        // Normal size images are only used while the page has appeared, otherwise the
        // reference to the Bitmap is released.
        if(!ImagePurpose.isSizeThumbnail(mImagePurpose) && !isThumbnail && !mAppeared) {
            Log.debug("not using this image, 'not appeared'");
            Log.verbose("Releasing because not appeared " + toString());
            bitmapHolder.release();
            return;
        }
        // Unless tiles are being layered, the previous full-size bitmap and all tile references
        // are released before the new image is stored.
        if(!replaceTiles) {
            releaseBitmapHolder();
            // Here the image view is also told to clear its tile bitmaps.
            clearImageViewTiles(true);
        }
        if (isThumbnail) {
            // We are getting a thumbnail.
            releaseThumbnailBitmapHolder();
            mThumbnailBitmapHolder = bitmapHolder;
        } else {
            mBitmapHolder = bitmapHolder;
        }

        takeBitmap(bitmapHolder, isThumbnail);
    }


    /**
     Handles generic tap events on the mSpreadView and figures out if it should open a link.
     When a tap event occurs on the area of a link, the link is opened.
     @param event Any MotionEvent on the mSpreadView.
     */
    public void onSpreadViewTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mInitialSpreadViewTouchEvent = event;
            // A touch starting with several pointers can never open a link.
            mCanHandleLinkTap = event.getPointerCount() <= 1;
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            if (event.getPointerCount() > 1) {
                // If a second pointer is touching, the user wants to pinch.
                mCanHandleLinkTap = false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mCanHandleLinkTap) {
                // The tap is cancelled if the pointer moved too far.
                mCanHandleLinkTap = !isLinkTapCanceledByMove(event, mInitialSpreadViewTouchEvent);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The tap only counts if no pinch, move or cancel cleared mCanHandleLinkTap since
            // ACTION_DOWN.
            mInitialSpreadViewTouchEvent = null;
            if (mCanHandleLinkTap) {
                Assertions.assertTrue(null != mPage &&
                    (mPageOrientation != null));
                PageOrientation pageOrientation =
                    mPage.getPageOrientation(mPageOrientation);
                List<ContentDataLink> links = pageOrientation.getLinks();
                if (links != null) {
                    // The coordinates of a link are in page size coordinates. They are scaled
                    // to the coordinates of this view.
                    Size linkSize = pageOrientation.getPageSize();
                    // Links are scaled by the width ratio only, assuming the view keeps the page's
                    // aspect ratio. For example, a page width of 1000 in a 500-wide view gives
                    // 0.5, so a link left of 200 maps to 100.
                    float scaleToView = (float)this.getWidth() / (float)linkSize.width;

                    // Iterates from the end, so later links win where areas overlap.
                    ListIterator<ContentDataLink> i = links.listIterator(links.size());
                    while (i.hasPrevious()) {
                        ContentDataLink link = i.previous();
                        RectF linkRect = link.getArea();
                        float pageLinkLeft = linkRect.left * scaleToView;
                        float pageLinkTop = linkRect.top * scaleToView;
                        float pageLinkRight = linkRect.right * scaleToView;
                        float pageLinkBottom = linkRect.bottom * scaleToView;
                        // Check if the event happened inside the link
                        float x = event.getX();
                        float y = event.getY();
                        if (pageLinkLeft <= x && x <= pageLinkRight &&
                            pageLinkTop <= y && y <= pageLinkBottom)
                        {
                            openLink(link);
                            return;
                        }
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            mInitialSpreadViewTouchEvent = null;
            mCanHandleLinkTap = false;
        }
    }


    /**
     Returns the size to render the page thumbnail in, based on the spread orientation.
     @return Size to render the thumbnail, or null if the page or spread orientation is not set.
     */
    public Size optimalThumbnailSize() {
        PageViewModel page = getPage();
        Orientation spreadOrientation = getSpreadOrientation();
        if (page == null || spreadOrientation == null) {
            Log.warn("Page or orientation is null.");
            return null;
        }
        Assertions.assertTrue(spreadOrientation.isValid());

        return page.thumbnailSizeForSpreadOrientation(spreadOrientation);
    }


    /**
     Cancels pending renderings, detaches from the render queue and releases the images,
     the ad view and the processing listener.
     */
    public void recycle() {
        Log.verbose(this.toString());
        Assertions.assertMainThread();
        if(null != mImageRenderQueue) {
            mImageRenderQueue.cancelRenderings(this);
        }

        // After recycle, setImageSize does nothing until a queue is provided again.
        mImageRenderQueue = null;

        releaseBitmapHolder();
        releaseThumbnailBitmapHolder();
        removeAdView();
        clearImageViewImage();
        // Uses mPage and mPageOrientation, so it must run before they are replaced.
        clearThumbnailProcessingListening();
    }


    /**
     Reconfigures the view to represent a page.
     <p>
     If the page or page orientation has changed, the current image is cleared, the bitmaps are
     released and pending renderings are cancelled.
     @param page a PageViewModel instance.
     @param pageOrientation the orientation of the page.
     @param spreadOrientation the orientation of the spread.
     @param interactive Whether the page can be interacted with (e.g. receive clicks for links).
     The {@link #handlesLinks()} will return true after calling this method if the page
     has links and interactive is true.
     */
    public void set
        (
            final PageViewModel page,
            Orientation pageOrientation,
            Orientation spreadOrientation,
            boolean interactive
        )
    {
        // A change of spreadOrientation alone returns here and does not update mSpreadOrientation.
        if(mPage == page && mPageOrientation == pageOrientation && mInteractive == interactive) {
            return;
        }

        // Set up the state for new orientation
        boolean pageChanged = mPage != page;
        // A new page or orientation invalidates everything held. Renderings queued for the old one
        // are cancelled so they don't arrive later.
        if (pageChanged || mPageOrientation != pageOrientation) {
            clearImageViewImage();
            releaseBitmapHolder();
            releaseThumbnailBitmapHolder();
            mHasImage = false;
            mImageSize = null;
            // -1 makes any received image count as wider than the current one.
            mCurrentImageWidth = -1;
            updateBackgroundColor(false, page);

            if (Log.isDebug()) {
                Log.debug("size changed, cancelling jobs on renderer: " + mImageRenderQueue);
            }
            if (mImageRenderQueue != null) {
                mImageRenderQueue.cancelRenderings(this);
            }
        } else {
            // If we are setting up the same page, just update the background in case of advertisement
            updateBackgroundColor(mHasImage, page);
        }

        // An existing ad view survives only when the same ad page is set again.
        if(pageChanged || !page.isAdPage()) {
            removeAdView();
        }

        mInteractive = interactive;

        // Unregister from the previous page orientation before mPage changes, so it stops calling
        // back into this view.
        if(null != this.mPage) {
            clearThumbnailProcessingListening();
        }

        mPage = page;
        mIssue = page.getIssue();
        mPageOrientation = pageOrientation;
        mSpreadOrientation = spreadOrientation;
        this.mPage.getPageOrientation(pageOrientation).addListener(this);
        // Ad views are created only for interactive ad pages, and only once.
        if( mPage.isAdPage() && mInteractive && null == mAdView) {
            createAdView();
        }

        // Links are handled only when interactive and at least one link exists.
        mHandleLinks = mInteractive && (
                mPage.getPageOrientation(mPageOrientation).getLinks() != null &&
                mPage.getPageOrientation(mPageOrientation).getLinks().size() > 0
        );
    }


    public void setImageSize(int width, int height, int imagePurpose) {
        setImageSize(new IntSize(width, height), imagePurpose);
    }

    public void updateImage() {
        if(!mHasImage) {
            if(null != mImageSize) {
                startRenderingImage();
            }
        }
    }

    /**
     Size that this PageView should render in. If different from {@link #getImageSize()},
     pending renderings are cancelled and a new image is rendered.
     @param imageSize The new size of the image.
     @param imagePurpose The new purpose of the image.
     */
    public void setImageSize(IntSize imageSize, int imagePurpose) {
        if(Log.isDebug()) {
            Log.debug("setImageSize: " + imageSize +
                ", imagePurpose: " + ImagePurpose.toString(mImagePurpose));
        }

        // Nothing to do when the same size and purpose are already shown. Without an image, a
        // render is started again.
        if (mImageSize != null && mImageSize.equals(imageSize) && this.mImagePurpose == imagePurpose && mHasImage) {
            return;
        }

        // A recycled view has no queue and ignores size changes.
        if (null == mImageRenderQueue) {
            return;
        }

        // As the image size have changed, any pending image renderings must be cancelled.
        mImageRenderQueue.cancelRenderings(this);

        mImagePurpose = imagePurpose;
        // The size and purpose must be stored before startRenderingImage, which reads both.
        mImageSize = imageSize;
        startRenderingImage();
    }


    //
    // Getters
    //

    /** Size of the image that this PageView has been or will be rendered in. */
    public IntSize getImageSize() {
        return mImageSize;
    }

    /** A PageViewModel instance. */
    public PageViewModel getPage() {
        return mPage;
    }

    public Orientation getPageOrientation() {
        return mPageOrientation;
    }

    public PageViewPuzzlesManager getPuzzlesManager() {
        return mPageViewPuzzlesManager;
    }

    public Orientation getSpreadOrientation() {
        return mSpreadOrientation;
    }

    public ArrayList<MraidWebViewWrapper> getWebViewWrappers() {
        return mWebViewWrappers;
    }


    //
    // Query
    //

    /** Whether the page has any active links that must be handled if touched. */
    public boolean handlesLinks() {
        return mHandleLinks;
    }


    //
    // Setters
    //

    public void setPuzzlesManager(PageViewPuzzlesManager pageViewPuzzlesManager) {
        mPageViewPuzzlesManager = pageViewPuzzlesManager;
    }

    public void setVisibleRect(int left, int top, int right, int bottom) {
        mImageView.setVisibleRect(left, top, right, bottom);
    }

    public void setWebViewWrappers(ArrayList<MraidWebViewWrapper> webViewWrappers) {
        mWebViewWrappers = webViewWrappers;
    }


    //
    // Private
    //

    /** Remove the image of the image view. */
    private void clearImageViewImage() {
        mImageView.setImageDrawable(null);
    }


    /**
     Remove the tiles of the image view and release all the held tile bitmaps.
     @param clearBitmaps Passed to the image view when clearing its tiles.
     */
    private void clearImageViewTiles(boolean clearBitmaps) {
        mImageView.clearTiles(clearBitmaps);
        // clean all mTiles after mImageView is cleaned
        for(ReferenceCount<TiledBitmap> bitmapHolder: mTiles) {
            bitmapHolder.release();
        }
        mTiles.clear();
    }


    private void clearThumbnailProcessingListening() {
        if (mPage != null && mPageOrientation != null) {
            mPage.getPageOrientation(mPageOrientation).removeListener(this);
        }
    }

    private void createAdView() {
        // The ad view takes the image view's place. The image view is removed even if no ad view
        // gets created.
        removeView(mImageView);
        AdView.Listener adViewListener = adView ->
            Log.debug("AdView for page '" + PageView.this.mPage + "' loaded ad.");

        AdView adView = null;
        Assertions.assertTrue(null != mPage);
        if (mPage.getAdID() != null) {
            // Normal ad
            Ad ad = mAdManager.getAd(mPage.getAdID(), mPage.getIssue().getAdsContainerPath());
            // No ad found means no ad view, and the image view stays removed.
            if(null == ad) return;
            adView = new AdView(this.getContext());
            adView.configure(ad, adViewListener);
        } else if (mPage.getSlotAdFlight() != null) {
            adView = new AdView(getContext());
            adView.configure(mPage.getSlotAdFlight(), adViewListener);
        }

        if(null != adView) {
            this.mAdView = adView;
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
            boolean inLayout = this.isInLayout();
            // During a layout pass addViewInLayout is used, so adding the child doesn't request
            // another layout.
            if (inLayout) {
                addViewInLayout(this.mAdView, -1, layoutParams);
            }
            if (!inLayout) {
                this.mAdView.setLayoutParams(layoutParams);
                addView(this.mAdView);
            }
        }
    }


    private static boolean isLinkTapCanceledByMove(MotionEvent current, MotionEvent initial) {
        if(null == initial) {
            return true;
        }

        float dx = Math.abs(initial.getX() - current.getX());
        float dy = Math.abs(initial.getY() - current.getY());

        // Movement of more than 10 pixels on either axis cancels the tap. With no initial event,
        // the tap is always treated as cancelled.
        return dx > 10 || dy > 10;
    }


    private void openLink(ContentDataLink link) {
        Log.info("Hit link '" + link + "'.");
        try {
            Assertions.assertTrue(null != mPage);
            // Without a presentation identifier the link is opened but not reported.
            Maggio.IssuePresentationInfo presentationInfo = mIssuePresentationIdentifier == null ? null :
                Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
            if(presentationInfo != null) {
                presentationInfo.getAnalyticsListener().onLinkClicked(null, mPage.getGuid(), link.getURL().toString());
            }
        } catch(Exception e) {
            Log.error(e);
        }
        CommonIntentLauncher.openUrl(link.getURL().toString(), this.getContext());
    }


    private void releaseAllBitmaps() {
        // Tiles are cleared without clearing their bitmaps here; the held references are still
        // released.
        clearImageViewTiles(false);
        releaseBitmapHolder();
        releaseThumbnailBitmapHolder();
    }

    private void releaseBitmapHolder() {
        if (mBitmapHolder != null) {
            Log.verbose("Releasing bitmap holder " + mBitmapHolder.getObject().toString() +
                ", " + this.toString());
            mBitmapHolder.release();
            mBitmapHolder = null;
        }
    }

    private void releaseThumbnailBitmapHolder() {
        if (mThumbnailBitmapHolder != null) {
            Log.verbose("Releasing thumbnail bitmap holder " +
                mThumbnailBitmapHolder.getObject().toString() + ", " + this.toString());
            mThumbnailBitmapHolder.release();
            mThumbnailBitmapHolder = null;
        }
    }


    private void removeAdView() {
        if(null != mAdView) {
            // The ad view is told it disappeared before disposal, so its appearance state is
            // closed.
            mAdView.didDisappear();
            mAdView.dispose();
            removeView(mAdView);
            this.mAdView = null;
        }
    }


    /**
     Starts a thumbnail size rendering job if needed.
     @param sizeThumbnail Whether the current image purpose is of thumbnail size.
     @param hasAdID Whether the page has an ad ID.
     @param hasSlotAdFlight Whether the page has a slot ad flight.
     */
    private void renderThumbnailIfNeeded(
        PageOrientation pageOrientation, boolean sizeThumbnail, boolean hasAdID, boolean hasSlotAdFlight
    ) {
        // Thumbnail-purpose views render a thumbnail only for ad-ID pages without a slot flight.
        // Normal-purpose views get a thumbnail as a placeholder until an image is shown.
        boolean shouldRenderThumbnail =
            sizeThumbnail && hasAdID && !hasSlotAdFlight &&
                pageOrientation.areThumbnailsProcessed() ;

        boolean renderForSizePage = !sizeThumbnail && !mHasImage &&
            pageOrientation.areThumbnailsProcessed();

        if (shouldRenderThumbnail || renderForSizePage) {
            Assertions.assertTrue(null != mPage);
            Log.debug("render thumbnail size image for pageIndex: " + mPage.getIndexInIssue());
            Size size = optimalThumbnailSize();
            if (size == null) {
                Log.warn("Size is null.");
                return;
            }
            Assertions.assertTrue(null!=mImageRenderQueue);
            mImageRenderQueue.renderImage(
                this, pageOrientation, size.getIntSize(),
                ImagePurpose.withSizeThumbnail(this.mImagePurpose));
        }
    }


    /**
     Starts a rendering job in the image size of this view if needed.
     @param sizeThumbnail Whether the current image purpose is of thumbnail size.
     @param skipPage A flag that marks if the job for the view should be skipped.
     */
    private void renderPageIfNeeded(
        PageOrientation pageOrientation, boolean sizeThumbnail, boolean skipPage
    ) {

        // The page-size image is requested only while visible and once the large image is
        // processed.
        boolean renderPage =
            !sizeThumbnail && pageOrientation.isLargeImageProcessed() && mAppeared;

        // Thumbnail-purpose views render at mImageSize with the thumbnail flag once thumbnails are
        // processed.
        if(!skipPage && (sizeThumbnail && pageOrientation.areThumbnailsProcessed() || renderPage)) {
            Assertions.assertTrue(null != mPage);
            Log.debug("render normal size image for pageIndex: " + mPage.getIndexInIssue());
            int purpose = sizeThumbnail ?
                ImagePurpose.withSizeThumbnail(this.mImagePurpose) :
                ImagePurpose.withSizeNormal(this.mImagePurpose);
            Assertions.assertTrue(null!=mImageRenderQueue);
            mImageRenderQueue.renderImage(this, pageOrientation, this.mImageSize, purpose);
        }
    }


    /**
     Sets the background color of the view.
     @param bitmapSet A flag that indicates whether a bitmap has been succesfully set on
     this instance, in which case the background is black.
     @param page {@link PageViewModel} instance, used to determine if this pageview is showing ad,
     in which case it sets the background as black.
     */
    private void updateBackgroundColor(boolean bitmapSet, PageViewModel page) {
        if (bitmapSet) {
            setBackgroundColor(Color.BLACK);
        } else {
            if (page != null && page.isAdPage()) {
                setBackgroundColor(Color.BLACK);
            } else {
                setBackgroundColor(Color.WHITE);
            }
        }
    }


    /**
     Initiates the rendering of the image that this view is currently displaying.
     Will send an image rendering task to the ImageRenderQueue.
     */
    private void startRenderingImage() {
        Assertions.assertTrue(null != mIssue);
        Assertions.assertTrue(null != mPage);
        Assertions.assertTrue(null != mPageOrientation);
        // The page orientation is looked up again from the issue by index, not taken from mPage
        // directly.
        PageOrientation pageOrientation =
            mIssue.getPage(mPage.getIndexInIssue()).getPageOrientation(mPageOrientation);

        // Nothing is rendered until setImageSize has given a size.
        if (null == mImageSize) {
            return;
        }

        boolean isSizeThumbnail = ImagePurpose.isSizeThumbnail(mImagePurpose);

        boolean pageHasAdID = mPage.getAdID() != null;
        boolean hasSlotAdFlight = mPage.getSlotAdFlight() != null;

        // Ad pages, with either an ad ID or a slot ad flight, never get a page-size rendering.
        boolean skipPageRendering = pageHasAdID || hasSlotAdFlight;

        renderThumbnailIfNeeded(pageOrientation, isSizeThumbnail, pageHasAdID, hasSlotAdFlight);
        renderPageIfNeeded(pageOrientation, isSizeThumbnail, skipPageRendering);

    }


    /**
     Sets the image view to show the given {@link TiledBitmap} instance.
     */
    private void takeBitmap(ReferenceCount<TiledBitmap> bitmapHolder, boolean isThumbnail) {
        TiledBitmap tiledBitmap = bitmapHolder.getObject();
        // This is decided by the view's purpose, not the received image. In thumbnail-purpose
        // views the thumbnail also defines the full size and mCurrentImageWidth.
        boolean createSingleTile = ImagePurpose.isSizeThumbnail(mImagePurpose);
        mHasImage = true;
        int width;
        int height;
        // A thumbnail delivered as a single bitmap is set directly. Every other image goes through
        // the tile path, which needs divider to be non-zero.
        if (isThumbnail && tiledBitmap.bitmaps.length == 1) {
            // Simple case, bitmap was not rendered in several tiles.
            Bitmap bitmap = tiledBitmap.bitmaps[0];
            mImageView.setImageBitmap(bitmap);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else {
            // Add each tile to the image view; the image is split into divider x divider tiles.
            Bitmap[] bitmaps = tiledBitmap.bitmaps;

            width = tiledBitmap.width;
            height = tiledBitmap.height;
            int divider = tiledBitmap.divider;
            // Integer division, so each tile covers width / divider pixels. This assumes bitmaps
            // holds divider * divider entries in row order.
            int tileWidth = width / divider;
            int tileHeight = height / divider;

            int i = 0;
            while (i < bitmaps.length) {
                // Tiles are laid out row by row: i % divider is the horizontal slot and i /
                // divider the vertical one. For example, with divider 2 and a 1000x1400 image each
                // tile is 500x700, and i = 3 lands at left 500, top 700.
                int row = i % divider;
                int column = i / divider;
                int left = row * tileWidth;
                int top = column * tileHeight;
                Rect tileArea = new Rect(left, top, left + tileWidth, top + tileHeight);
                Bitmap bitmap = bitmaps[i];
                mImageView.addTile(tileArea, bitmap);
                i++;
            }
            mImageView.invalidate();
        }

        if (createSingleTile || !isThumbnail) {
            // The thumbnail doesn't define the full size unless the purpose is a thumbnail.
            mCurrentImageWidth = tiledBitmap.width;
            mImageView.setFullSize(width, height);
        }

        // Show the view
        updateBackgroundColor(true, mPage);
    }
}
