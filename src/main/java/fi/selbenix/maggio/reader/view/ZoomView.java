package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.OverScroller;

import fi.selbenix.common.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A view group whose zoomed child view can be freely zoomed and panned.
 * Auxiliary views are transformed along with the zoomed view.
 * <p>
 * Callbacks can be received by setting a ZoomViewListener on the ZoomView:
 * zoomView.setZoomViewListener(this)
 */
public abstract class ZoomView extends ViewGroup {
    // Multipliers for the scale limits allowed while a pinch gesture is in progress.
    private static final float SUPER_MIN_MULTIPLIER = .75f;
    private static final float SUPER_MAX_MULTIPLIER = 1.25f;

    private Context mContext; //Main class context reference

    private View mZoomedView; // view that is zoomed

    private int mContentOriginX; // origin x coordinate of zoomable content within mZoomedView
    private int mContentOriginY; // origin y coordinate of zoomable content within mZoomedView
    private int mContentWidth; // width of zoomable content within mZoomedView
    private int mContentHeight; // height of zoomable content within mZoomedView

    private boolean mZoomed; // if mZoomedView is zoomed
    private float mCurrentScale = 1.0f; // current scale of mZoomedView
    private float mCurrentTranslateX; // used to track the TranslateX on our image
    private float mCurrentTranslateY; // used to track the TranslateY on our image
    private State mState; // Tracks ZoomView state.
    /**
     * A running zoom animation or the placeholder during the 16 ms delay. While non-null, flings,
     * double taps and pinch detection are blocked.
     */
    private Zoom mZoom;
    private Fling mFling;

    private ScaleGestureDetector mScaleDetector; // detector for handling pinch gestures
    private GestureDetector mGestureDetector; // used to detect main gestures such as double tap and longpress

    private ArrayList<AuxiliaryView> mAuxiliaryViews;

    // mMinScale stores the minimum scale value the content settles to.
    // mMaxScale stores the maximum scale value the content settles to.
    // Defaults are 1 and 3, they can be changed with setMinZoom(float) and setMaxZoom(float).
    private float mMinScale;
    private float mMaxScale;

    // mSuperMinScale and mSuperMaxScale limit the scale while a pinch gesture is in progress.
    // When the gesture ends, the scale animates back within mMinScale and mMaxScale.
    private float mSuperMinScale;
    private float mSuperMaxScale;

    private float mPendingTranslateX; // used to track the pending X point to center
    private float mPendingTranslateY; // used to track the pending Y point to center

    private boolean mNeedsZoomedViewLayout; // used to track if we need to layout mZoomedView

    /**
     * The view size saved on configuration change or restored from instance state.
     */
    private int mPrevViewWidth;
    private int mPrevViewHeight;

    private int mViewWidth; // view width set in onMeasure
    private int mViewHeight; // view height set in onMeasure

    // Scale generation keeps track of the number of times ZoomView has been reset
    private int mZoomGeneration = 0;

    // member variables used to determine if we should call notification methods
    private boolean mHasPendingTranslate;
    private boolean mHasNotifiedZoomingBegan;

    private WeakReference<ZoomViewListener> mZoomViewListener;


    /**
     * An observer used to respond to events in ZoomView.
     */
    public interface ZoomViewListener {
        /**
         * Called when a zoom has been applied, after a zoom animation or a pinch gesture ends.
         *
         * @param view the view using this listener as sender
         */
        void onZoomed(ZoomView view, double scale);

        /**
         * Tells whether the ZoomView will respond to zooming gestures
         *
         * @param view the view using this listener as sender
         * @return boolean true if we `can` be zoomed, false if not.
         */
        boolean canBeginZooming(ZoomView view);

        /**
         * Called when the zoomed content is panned: while dragging, at the end of a fling
         * or after a zoom animation.
         *
         * @param view the view using this listener as sender
         */
        void onPan(ZoomView view);

        /**
         * Called when zooming begins through a double tap, a pinch gesture or setZoom.
         *
         * @param view the view using this listener as sender
         */
        void onZoomingBegan(ZoomView view);

        /**
         * Called when a double tap or a pinch gesture is about to zoom back to the minimum scale.
         *
         * @param view the view using this listener as sender
         */
        void onZoomingWillEnd(ZoomView view);

        /**
         * Called when the view has returned to the unzoomed state.
         *
         * @param view the view using this listener as sender
         */
        void onZoomingEnded(ZoomView view);
    }

    /**
     * The State of the image,
     * <ul>
     *     <li>{@link #NONE} Represents the idle state</li>
     *     <li>{@link #DRAG} The content is being dragged</li>
     *     <li>{@link #ZOOM} The content is being zoomed with a pinch gesture</li>
     *     <li>{@link #FLING} The content is being flung</li>
     *     <li>{@link #ANIMATE_ZOOM} A zoom animation is running</li>
     * </ul>
     */
    public enum State {
        NONE, DRAG, ZOOM, FLING, ANIMATE_ZOOM
    }

    public ZoomView(Context context) {
        super(context);
        sharedConstructing(context);
    }

    /**
     * Hit test child views to find which one is deepest under the given point
     *
     * @param parentView view whose hierarchy is to be traversed
     *                   parentPoint coordinates relative to parentView
     */
    public static View findDeepestChild(final ViewGroup parentView, final float parentPointX, final float parentPointY) {
        Rect r = new Rect();
        float[] targetCoords = new float[2];
        Matrix inverse = new Matrix();
        return findDeepestChildRecursive(parentView, parentPointX, parentPointY, r, targetCoords, inverse);
    }

    /**
     * @param parentView view whose hierarchy is to be traversed
     *                   parentPoint coordinates relative to parentView
     *                   Rect temporary object for use in rect hit tests - for efficiency
     *                   float [] target coordinates to use for transforming coordinates by view matrix
     *                   Matrix temporary object for use in inverting matrices
     */
    public static View findDeepestChildRecursive(final ViewGroup parentView, float parentPointX, float parentPointY, Rect r, float[] targetCoords, Matrix inverse) {
        // get scroll offset
        parentPointX += parentView.getScrollX();
        // Scroll moves the point into parentView's content coordinates, in which the children's
        // bounds are given.
        parentPointY += parentView.getScrollY();

        // check each child to see if the point is within its bounds
        for (int i = parentView.getChildCount() - 1; i >= 0; i--) { // iterate front to back
            View child = parentView.getChildAt(i);

            // Hidden children still take hits while an animation is attached.
            if (child.getVisibility() != View.VISIBLE && child.getAnimation() == null) {
                // ignore any view that is hidden
                continue;
            }

            // The hit rect covers the child's transformed bounds in parent coordinates.
            child.getHitRect(r); // checks against child's translated bounds
            if (r.contains((int) parentPointX, (int) parentPointY)) {
                if (child instanceof ViewGroup) {
                    float childX = parentPointX - child.getLeft(); // use arithmetic rather than getScrollX - for animations and views whose content is not translated with scrollX
                    float childY = parentPointY - child.getTop(); // use arithmetic rather than getScrollY - for animations and views whose content is not translated with scrollY
                    final Matrix matrix = child.getMatrix();
                    if (!matrix.isIdentity()) {
                        //child coordinates need to be transformed into matrix space
                        if (matrix.invert(inverse)) {
                            targetCoords[0] = childX;
                            targetCoords[1] = childY;
                            inverse.mapPoints(targetCoords);
                            childX = targetCoords[0];
                            childY = targetCoords[1];
                        } else {
                            Log.error("Cannot invert matrix '" + matrix + "' for view '" + child + "'.");
                        }
                    }
                    // Only ViewGroups are descended; a hit on a leaf returns the leaf itself.
                    return findDeepestChild((ViewGroup) child, childX, childY); // recursively traverse descendants
                } else {
                    return child;
                }
            }
        }
        return parentView; // no child contains the point, so this must be the parent
    }

    /**
     * Given a point relative to treeRootView, determine the corresponding point relative to childView
     *
     * @param treeRootView is the root view of a subtree containing childView
     * @param childView    is a view underneath treeRootView and containing point
     *                     x coordinate relative to treeRootView
     *                     y coordinate relative to treeRootView
     * @param target       Out parameter that contains converted coordinates for the view
     *                     true if coordinates successfully converted, false if not
     */
    public static boolean convertFromParentViewToChild(final View treeRootView, final View childView, final float x, final float y, final float[] target, final boolean ignoreChildScroll) {
        // determine the hierarchy between treeRootView and childView
        float childX = x;
        float childY = y;
        ArrayList<View> viewStack = new ArrayList<>(); // child views from childView up to either treeRootView or the root
        View ancestor = childView;
        viewStack.add(ancestor);

        boolean foundTreeRootViewInHierarchy = false;
        ViewParent parent;
        // The walk stops at the first non-View parent. The method returns false when treeRootView
        // is not a proper ancestor, including when childView is treeRootView itself.
        while ((parent = ancestor.getParent()) != null && parent instanceof View) {
            if (parent == treeRootView) {
                foundTreeRootViewInHierarchy = true;
                break;
            }
            ancestor = (View) parent;
            viewStack.add(ancestor);
        }

        if (!foundTreeRootViewInHierarchy) {
            Log.error("Given treeRootView '" + treeRootView + "' not in view hierarchy '" + viewStack + "'.");
            return false;
        }

        // treeRootView contributes only its scroll, since x and y are already relative to it; its
        // position and matrix are not applied.
        childX += treeRootView.getScrollX();
        childY += treeRootView.getScrollY();
        float[] targetCoords = new float[2];
        Matrix inverse = new Matrix();
        for (int i = viewStack.size() - 1; i >= 0; i--) { // walk from root down to child
            View ancestorChild = viewStack.get(i);

            int scrollX = 0;
            int scrollY = 0;
            if (ancestorChild != childView || !ignoreChildScroll) {
                // the child's own scroll is skipped when ignoreChildScroll is set
                scrollX = ancestorChild.getScrollX();
                scrollY = ancestorChild.getScrollY();
            }

            // Each step converts from the parent's content coordinates to this view's, then undoes
            // this view's matrix below.
            childX = childX - ancestorChild.getLeft() + scrollX;
            childY = childY - ancestorChild.getTop() + scrollY;
            final Matrix matrix = ancestorChild.getMatrix();
            if (!matrix.isIdentity()) {
                //ancestor's coordinates need to be transformed into matrix space
                if (matrix.invert(inverse)) {
                    targetCoords[0] = childX;
                    targetCoords[1] = childY;
                    inverse.mapPoints(targetCoords);
                    childX = targetCoords[0];
                    childY = targetCoords[1];
                } else {
                    Log.error("Cannot invert matrix '" + matrix + "' for view '" + treeRootView + "'.");
                }
            }
        }

        target[0] = childX;
        target[1] = childY;
        return true;
    }

    /**
     * coordinates relative to childView
     * x coordinate relative to childView
     * y coordinate relative to childView
     * target Out parameter that contains converted coordinates relative to the root of the hierarchy
     * returns the root view of the hierarchy
     */
    public static View convertPointFromChildView(final View childView, float x, float y, final float[] target) {
        float[] targetCoords = new float[2];
        View ancestor = childView;
        ViewParent parent;
        // Reverses convertFromParentViewToChild level by level: own matrix, then own left/top
        // minus own scroll. The walk ends at the topmost View ancestor, and the result is relative
        // to that returned view.
        while ((parent = ancestor.getParent()) != null && parent instanceof View) {
            final Matrix matrix = ancestor.getMatrix();
            if (!matrix.isIdentity()) {
                targetCoords[0] = x;
                targetCoords[1] = y;
                matrix.mapPoints(targetCoords);
                x = targetCoords[0];
                y = targetCoords[1];
            }
            x += ancestor.getLeft() - ancestor.getScrollX();
            y += ancestor.getTop() - ancestor.getScrollY();
            ancestor = (View) parent;
        }

        x -= ancestor.getScrollX();
        y -= ancestor.getScrollY();

        target[0] = x;
        target[1] = y;
        return ancestor;
    }

    /**
     * A custom onTouch listener that feeds the gesture detectors and handles dragging.
     */
    public class ZoomViewOnTouchListener implements OnTouchListener {
        private PointF last = new PointF();

        private ZoomViewOnTouchListener() {}

        public boolean onTouch(View v, MotionEvent event) {
            // Let the scale detector and gesture detector act first
            final boolean shouldDetectTouchStates = canBeZoomed() && mZoom == null; // if cannot start scale, do not trigger detector, as it might conflict with scroll view
            if (shouldDetectTouchStates || event.getAction() == MotionEvent.ACTION_CANCEL) { // but we better finish what we started
                mScaleDetector.onTouchEvent(event);
            }
            // The gesture detector always sees events, so taps, double taps and flings are
            // detected even while zooming is disallowed.
            mGestureDetector.onTouchEvent(event);

            // our own handling
            PointF curr = new PointF(event.getX(), event.getY());

            if (canBeZoomed()) {
                // Dragging is skipped during a pinch or zoom animation, so only one gesture moves
                // the content at a time.
                if (mState == State.NONE || mState == State.DRAG || mState == State.FLING) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            last.set(curr);
                            // A finger down stops a running fling so the content stays under the
                            // finger.
                            if (mFling != null) {
                                mFling.cancel();
                            }
                            setState(State.DRAG);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (mState == State.DRAG) {
                                float dX = curr.x - last.x;
                                float dY = curr.y - last.y;
                                last.set(curr.x, curr.y);
                                mCurrentTranslateX += dX;
                                mCurrentTranslateY += dY;

                                // Pan callbacks are sent only once onZoomingBegan has been sent.
                                if (mHasNotifiedZoomingBegan) {
                                    notifyListenerOnPan();
                                }
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            if (mState == State.DRAG) {
                                onPanEnded();
                            }

                            // Commits the constraint to the stored translation, dropping any
                            // overshoot from the drag.
                            fixTranslation();
                            setState(State.NONE);
                            break;

                        case MotionEvent.ACTION_POINTER_UP:
                            setState(State.NONE);
                            break;
                    }
                }
            }

            updateContentTransform();
            // Returning true keeps the rest of the gesture coming to this listener.
            return true;
        }
    }

    /**
     * Intercepts touch events when more than one finger is down or when zoomed.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true routes the gesture to this view's touch listener instead of the children.
        if (ev.getPointerCount() > 1 || mZoomed) {
            return true;
        }
        return false;
    }

    /**
     * A custom gesture detect listener, to distinguish between single and double taps.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GestureListener() {}

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mFling != null) { // Can handle only one fling at once
                mFling.cancel();
                mFling = null;
            }

            // A fling is refused while a zoom or its placeholder is pending.
            if (mZoom != null) {
                return false;
            }

            // A fling is also created when not zoomed. Its movement then has no visible effect,
            // and fixTranslation resets the translation to 0 when it ends.
            mFling = new Fling((int) velocityX, (int) velocityY);
            compatPostOnAnimation(mFling);
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return ZoomView.this.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // auxiliary views may contain clickable regions,
            // forward the tap as down and up events to all auxiliary views with
            // adjusted coordinates.
            for (AuxiliaryView av : mAuxiliaryViews) {
                // Every auxiliary view gets the down/up pair, whether or not the tap falls inside
                // it. Its own scroll is left out of the conversion.
                float[] targetCoords = new float[2];
                convertFromParentViewToChild(ZoomView.this, av.getView(), e.getX(), e.getY(), targetCoords, true);

                MotionEvent down = MotionEvent.obtain(e);
                down.setLocation(targetCoords[0], targetCoords[1]);
                av.getView().dispatchTouchEvent(down);

                MotionEvent up = MotionEvent.obtain(down);
                up.setAction(MotionEvent.ACTION_UP);
                av.getView().dispatchTouchEvent(up);
            }

            return performClick();
        }

        @Override
        public void onLongPress(MotionEvent e) {
            performLongClick();
        }
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public float mPrevFocusX;
        public float mPrevFocusY;
        public int mScaleGeneration;
        public boolean mStartedZooming;

        private ScaleListener() {}

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!mZoomed) {
                Log.error("onScale even tough mZoomed == false");
                return false;
            }

            if (mScaleGeneration < mZoomGeneration) {
                Log.debug("onScale while ZoomView generation increased, not scaling further");
                return false;
            }

            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            // Scale the image
            float dX = focusX - mPrevFocusX;
            float dY = focusY - mPrevFocusY;

            float scale = detector.getScaleFactor();

            // Scales around the focus first, then adds the focus movement, so moving both fingers
            // pans while pinching.
            scaleWithFocus(scale, focusX, focusY);

            // Use the distance scrolled by the focus point to move the image
            mCurrentTranslateX += dX;
            mCurrentTranslateY += dY;
            mPrevFocusX = focusX;
            mPrevFocusY = focusY;

            // The subclass hook gets the constrained translation; the listener is not called
            // during a pinch.
            onPanWithConstrainedTranslation();

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            setState(State.ZOOM);

            // mZoomed must be true before the first onScale, because scaleWithFocus ignores calls
            // while unzoomed. mStartedZooming records that this pinch switched zooming on.
            mStartedZooming = !mZoomed;
            mZoomed = true;

            // Init scale and pan focus values.
            mPrevFocusX = detector.getFocusX();
            mPrevFocusY = detector.getFocusY();

            // Ties this pinch to the current reset count.
            mScaleGeneration = mZoomGeneration;

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // A resetZoom during the pinch raised mZoomGeneration, so the rest of that pinch is
            // ignored.
            if (mScaleGeneration < mZoomGeneration) {
                Log.warn("onScaleEnd while ZoomView reset, not scaling further");
                return;
            }

            if (!mZoomed) {
                Log.error("onScaleEnd even though mZoomed == false");
                return;
            }

            super.onScaleEnd(detector);
            setState(State.NONE);

            float targetScale = mCurrentScale;
            boolean needsToCommitZoom = false;
            boolean tooSmallToStartZoom = false;
            boolean didStartZooming = false;

            if (mCurrentScale > mMaxScale) {
                targetScale = mMaxScale;
                needsToCommitZoom = true;
            } else if (mCurrentScale < mMinScale) {
                targetScale = mMinScale;
                needsToCommitZoom = true;
            }

            final float ZoomTolerance = 0.05f; // 5% zoom tolerance
            // Scales within 5% of 1 snap to exactly 1, even between the limits. A pinch ending at
            // 1.03 animates to 1 and then ends zooming, while 1.06 is kept.
            if (Math.abs(targetScale - 1.0f) < ZoomTolerance) { // snap to 100%
                targetScale = 1.0f;
                needsToCommitZoom = true;
            }

            // A target at or below the minimum ends up unzoomed, so this gesture never announces
            // zooming began.
            if (targetScale <= getMinZoom()) { // end zoom
                tooSmallToStartZoom = true;
            }

            final float[] targetCoords = new float[2];
            View rootView = null;
            // onZoomingBegan is held back until the pinch ends. It is sent only when the scale
            // stays above the minimum.
            if (mStartedZooming && !tooSmallToStartZoom) { // this gesture started zooming and stays zoomed
                mStartedZooming = false;
                float prevFocusX = mPrevFocusX;
                float prevFocusY = mPrevFocusY;
                final View deepestChild = findDeepestChild(ZoomView.this, prevFocusX, prevFocusY);
                convertFromParentViewToChild(ZoomView.this, deepestChild, prevFocusX, prevFocusY, targetCoords, false);
                rootView = convertPointFromChildView(deepestChild, targetCoords[0], targetCoords[1], targetCoords);

                notifyZoomingBegan();
                didStartZooming = true;
            }
            // Within the limits and away from 1, no animation runs: the transform is applied and
            // the scale is kept as is.
            if (needsToCommitZoom) {
                if (mZoom != null) {
                    mZoom.cancel();
                }

                // Animate back to the max/min scale if gesture failed with
                // overscrolled mZoomed
                if (!mZoomed) {
                    Log.error("Starting zoom while not zoomed.");
                    return;
                }

                // WillEnd is sent only after began was announced, keeping began, will-end and
                // ended paired.
                if (tooSmallToStartZoom && mHasNotifiedZoomingBegan) {
                    notifyZoomingWillEnd();
                }

                if (didStartZooming && rootView != null) { // snap to focus point with delay
                    // This placeholder's constructor sets ANIMATE_ZOOM, and mZoom stays non-null
                    // during the 16 ms delay. Meanwhile the touch listener stops feeding the scale
                    // detector, flings are refused and double taps are ignored. The placeholder is
                    // never posted.
                    mZoom = new Zoom(1.0f, 0, 0);
                    final View finalRootView = rootView;
                    final float finalTargetZoom = targetScale;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            float targetPanXDistance = ZoomView.this.mViewWidth / 2;
                            float targetPanYDistance = ZoomView.this.mViewHeight / 2;
                            // Same root-to-ZoomView remapping as in onDoubleTap. On failure it
                            // falls back to the view center.
                            if (convertFromParentViewToChild(finalRootView, ZoomView.this, targetCoords[0], targetCoords[1], targetCoords, false)) {
                                targetPanXDistance = targetCoords[0];
                                targetPanYDistance = targetCoords[1];
                            }

                            mZoom = new Zoom(finalTargetZoom, targetPanXDistance, targetPanYDistance);
                            compatPostOnAnimation(mZoom);
                        }
                    }, 16);
                } else { // snap to center point immediately
                    mZoom = new Zoom(targetScale, ZoomView.this.mViewWidth / 2, ZoomView.this.mViewHeight / 2);
                    compatPostOnAnimation(mZoom);
                }
            } else {
                updateContentTransform();
                notifyZoomed();

            }

        }
    }

    /**
     * Animates the scale and translation of the content towards a target zoom
     * centered on a given point.
     */
    public class Zoom implements Runnable {
        /**
         * Animation length in milliseconds.
         */
        private static final float ZOOM_TIME = 300;
        private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

        private boolean cancelled;
        private long startTime;

        private float startZoom;
        private float targetZoom;

        private PointF startTranslate;
        private PointF endTranslate;

        public Zoom(float targetZoom, float translationX, float translationY) {
            setState(State.ANIMATE_ZOOM);
            this.startTime = System.currentTimeMillis();
            this.startZoom = mCurrentScale;
            this.targetZoom = targetZoom;

            // convert the point to content coordinates and compute the translation that centers it at the target zoom
            float targetX = (translationX - mZoomedView.getTranslationX()) / mCurrentScale - mContentOriginX;
            float targetY = (translationY - mZoomedView.getTranslationY()) / mCurrentScale - mContentOriginY;
            // Points outside the content are pulled to its nearest edge before centering.
            targetX = Math.max(0, Math.min(targetX, mContentWidth));
            targetY = Math.max(0, Math.min(targetY, mContentHeight));
            // This translation puts the point at the view center at targetZoom. Example: view 200,
            // origin 0, content 200, scale 1, translation 0, point 150, target 2 gives -150 * 2 +
            // 100 = -200. constrainTranslation keeps that value, and content 150 is then drawn at
            // -200 + 300 = 100.
            targetX = -(targetX + mContentOriginX) * targetZoom + mViewWidth / 2.0f;
            targetY = -(targetY + mContentOriginY) * targetZoom + mViewHeight / 2.0f;
            targetX = constrainTranslation(this.targetZoom, targetX, mContentOriginX, mContentWidth, mViewWidth);
            targetY = constrainTranslation(this.targetZoom, targetY, mContentOriginY, mContentHeight, mViewHeight);
            // The animation starts from the translation actually applied to the view. That can
            // differ from mCurrentTranslateX when the stored value overshoots the bounds.
            startTranslate = new PointF(mZoomedView.getTranslationX(), mZoomedView.getTranslationY());
            endTranslate = new PointF(targetX, targetY);
        }

        private float interpolate() {
            long currTime = System.currentTimeMillis();
            float elapsedTime = currTime - startTime;
            // Progress uses wall time, so a late frame jumps ahead; from 300 ms on, t is 1.
            float t = Math.min(1f, elapsedTime / ZOOM_TIME);
            return interpolator.getInterpolation(t);
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }

            float t = interpolate();
            t = Math.min(t, 1f);

            // A Zoom that has been replaced in mZoom, including the placeholder, stops on its next
            // frame.
            if (mZoom != this) {
                Log.error("Invalid instance running.");
                return;
            }

            // ignore if we are not in zoomed state anymore
            if (!mZoomed) {
                Log.error("Changing mCurrentScale while not zoomed.");
                return;
            }

            mCurrentScale = startZoom + t * (targetZoom - startZoom);
            mCurrentTranslateX = startTranslate.x + t * (endTranslate.x - startTranslate.x);
            mCurrentTranslateY = startTranslate.y + t * (endTranslate.y - startTranslate.y);

            // Intermediate frames skip the constraint, so the content follows the straight
            // interpolation between start and end values.
            updateContentTransform(false);

            // If a pinch or another action moved the state away from ANIMATE_ZOOM, the animation
            // jumps to its end values on this frame.
            if (t < 1f && mState == State.ANIMATE_ZOOM) { // not finished zoom, compatPostOnAnimation
                compatPostOnAnimation(this);
            } else { // Finished zoom, snap to final scale
                setState(State.NONE);
                mZoom = null;
                mCurrentScale = targetZoom;
                mCurrentTranslateX = endTranslate.x;
                mCurrentTranslateY = endTranslate.y;

                fixTranslation();

                updateContentTransform(true);
                // Sent while mZoomed is still true, so listeners get the final scale even when
                // zooming ends just below.
                notifyZoomed();

                // Zooming ends only when the final scale is 1 or less. With a minimum zoom above
                // 1, zooming back to the minimum stays zoomed.
                if (mCurrentScale <= 1.0f) { // zoom end
                    if (mScaleDetector.isInProgress()) {
                        Log.error("Shouldn't be running animation and ending zooming while scale detector is in progress.");
                        return;
                    }

                    Log.debug("Zoom finished '" + ZoomView.this + "'.");

                    cancel();

                    mZoomed = false;
                    mCurrentScale = 1.0f;
                    mCurrentTranslateX = 0f;
                    mCurrentTranslateY = 0f;
                    updateContentTransform(true);
                    if (mHasNotifiedZoomingBegan) {
                        notifyZoomingEnded();
                    }
                } else {
                    notifyListenerOnPan();
                }
            }
        }

        /**
         * Called from onLayout. Restarts the animation from the current scale and translation with
         * a full 300 ms, and constrains the end translation again against the current sizes.
         */
        public void updateTranslation() {
            startTime = System.currentTimeMillis();
            startZoom = mCurrentScale;
            startTranslate.x = mCurrentTranslateX;
            startTranslate.y = mCurrentTranslateY;
            endTranslate.x = constrainTranslation(targetZoom, endTranslate.x, mContentOriginX, mContentWidth, mViewWidth);
            endTranslate.y = constrainTranslation(targetZoom, endTranslate.y, mContentOriginY, mContentHeight, mViewHeight);
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Animates the translation after a fling, within the bounds where the content still covers the
     * view.
     */
    public class Fling implements Runnable {
        public OverScroller scroller;
        public int currX, currY;

        public Fling(int velocityX, int velocityY) {
            setState(State.FLING);
            scroller = new OverScroller(mContext);

            // limit the fling velocity
            velocityX = velocityX < -8000 ? -8000 : velocityX;
            velocityX = velocityX > 8000 ? 8000 : velocityX;
            velocityY = velocityY < -8000 ? -8000 : velocityY;
            velocityY = velocityY > 8000 ? 8000 : velocityY;

            // The scroller runs on the applied translation, and run() adds only its per-frame
            // deltas to mCurrentTranslateX/Y.
            int startX = (int) mZoomedView.getTranslationX();
            int startY = (int) mZoomedView.getTranslationY();
            // Passing ±Integer.MAX_VALUE through constrainTranslation yields the smallest and
            // largest allowed translations as fling bounds. When the content fits, both are the
            // same centered value and the fling cannot move it.
            int fromLeftX = (int) constrainTranslation(mCurrentScale, -Integer.MAX_VALUE, mContentOriginX, mContentWidth, mViewWidth);
            int fromRightX = (int) constrainTranslation(mCurrentScale, Integer.MAX_VALUE, mContentOriginX, mContentWidth, mViewWidth);
            int fromTopY = (int) constrainTranslation(mCurrentScale, -Integer.MAX_VALUE, mContentOriginY, mContentHeight, mViewHeight);
            int fromBottomY = (int) constrainTranslation(mCurrentScale, Integer.MAX_VALUE, mContentOriginY, mContentHeight, mViewHeight);

            scroller.fling(startX, startY, velocityX, velocityY, fromLeftX, fromRightX, fromTopY, fromBottomY);
            currX = startX;
            currY = startY;
        }

        public void cancel() {
            // A null scroller means the fling already finished, so cancel does nothing.
            if (scroller != null) {
                if (mFling == this) {
                    mFling = null;
                }
                setState(State.NONE);
                scroller.forceFinished(true);
            }
        }

        @Override
        public void run() {
            if (mFling != this) { // ignore flings that have been replaced or cancelled
                return;
            }
            // we should not fling at the same time of a Zoom
            if (mZoom != null) {
                mFling = null;
                return;
            }

            // On finish the pan is reported once more and the stored translation is constrained.
            // Nulling the scroller makes a later cancel() do nothing.
            if (scroller.isFinished()) {
                if (mFling == this) {
                    mFling = null;
                }
                notifyListenerOnPan();
                onPanEnded();
                scroller = null;
                setState(State.NONE);
                fixTranslation();

                return;
            }

            if (scroller.computeScrollOffset()) {
                int newX = scroller.getCurrX();
                int newY = scroller.getCurrY();
                int dX = newX - currX;
                int dY = newY - currY;
                currX = newX;
                currY = newY;
                mCurrentTranslateX += dX;
                mCurrentTranslateY += dY;

                // update
                updateContentTransform();
                compatPostOnAnimation(this);
                onPanWithConstrainedTranslation();
            }
        }
    }

    private void sharedConstructing(Context context) {
        // Calls super so the override does not install a touch listener here; the one below is
        // installed once.
        super.setClickable(true);
        this.mContext = context;
        mAuxiliaryViews = new ArrayList<>();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mScaleDetector.setQuickScaleEnabled(false); // Prevent double tap + hold erroneously calling pinch zoom
        mGestureDetector = new GestureDetector(context, new GestureListener());

        // Initialize default zoom values
        mMinScale = 1.0f;
        mMaxScale = 3.0f;
        mSuperMinScale = mMinScale * SUPER_MIN_MULTIPLIER;
        mSuperMaxScale = mMaxScale * SUPER_MAX_MULTIPLIER;

        setState(State.NONE);
        setOnTouchListener(new ZoomViewOnTouchListener());
    }

    private void setState(State state) {
        this.mState = state;
    }

    private void compatPostOnAnimation(Runnable runnable) {
        postOnAnimation(runnable);
    }

    /**
     * Constrains a translation so that the content stays within the view.
     * Content smaller than the view is centered.
     *
     * @param translate The translation target on one dimension x or y
     * @param contentOrigin The origin coordinate of the zoomable content on x-y plane
     *
     */
    private static float constrainTranslation(float scale, float translate, float contentOrigin, float contentSize,  float viewSize) {
        // Adding the scaled origin turns translate into the view x of the content's leading edge.
        // With pivot 0, a content coordinate c is drawn at translation + c * scale.
        translate = translate + contentOrigin * scale;

        float fixTrans;
        // When the scaled content fits in the view, the requested translate is ignored. The result
        // depends only on scale, origin and sizes.
        if (scale * contentSize <= viewSize) { // We can't scroll, must center
            float currentStart = contentOrigin;
            float transformedStart = currentStart + contentSize / 2;
            float transformedFinalStart = transformedStart - contentSize * scale / 2;

            float transformedFinalEnd = viewSize - (transformedStart + contentSize * scale / 2);
            // This translation keeps the content's center where it sits at scale 1. For example,
            // origin 0, size 100 and scale 1.5 give center 50 and fixTrans 50 - 75 = -25.
            fixTrans = -scale * transformedStart + transformedStart;

            // Shift back if an edge of the content falls outside the view
            if (transformedFinalEnd < 0) {
                fixTrans += transformedFinalEnd;
            }
            // Continuing the example with a view 200 wide: the leading edge is at -25, so fixTrans
            // moves by 25 to 0 and the content spans 0 to 150.
            if (transformedFinalStart < 0) {
                fixTrans -= transformedFinalStart;
            }
        } else {
            // Keeps the leading edge between viewSize - scaled size and 0, so no gap shows on
            // either side. For example, scale 2, origin 10, size 100, view 150 and translate 10:
            // 10 + 20 = 30 is clamped to 0, and the result -20 puts the origin at view x 0.
            float clampedTranslate = translate > 0 ? 0 : translate;
            float endTrans = viewSize - contentSize * scale;
            clampedTranslate = clampedTranslate < endTrans ? endTrans : clampedTranslate;
            // Removes the scaled origin again, so the returned value is a plain view translation
            // like the input.
            fixTrans = -contentOrigin * scale + clampedTranslate;
        }
        return fixTrans;
    }

    /**
     * fixTranslation if zoomed image slides beyond its content bounds
     */
    private void fixTranslation() {
        if (mZoomed) {
            mCurrentTranslateX = constrainTranslation(mCurrentScale, mCurrentTranslateX, mContentOriginX, mContentWidth, mViewWidth);
            mCurrentTranslateY = constrainTranslation(mCurrentScale, mCurrentTranslateY, mContentOriginY, mContentHeight, mViewHeight);
        } else {
            mCurrentTranslateX = 0;
            mCurrentTranslateY = 0;
        }
    }

    /**
     * convenience method to setClickable(boolean) on the touchListener,
     *
     * @param isClickable boolean to enable or disable, {@link View.OnTouchListener}
     */
    @Override
    public void setClickable(boolean isClickable) {
        super.setClickable(isClickable);

        if (isClickable()) {
            // A new listener each time also resets the drag's last point. Making the view
            // non-clickable removes all gesture handling.
            setOnTouchListener(new ZoomViewOnTouchListener());
        } else {
            setOnTouchListener(null);
        }
    }

    public void setContentRect(Rect contentRect) {
        mContentOriginX = contentRect.left;
        mContentOriginY = contentRect.top;
        mContentWidth = contentRect.width();
        mContentHeight = contentRect.height();
        mNeedsZoomedViewLayout = true;
    }

    public boolean canBeZoomed() {
        ZoomViewListener listener = getZoomViewListener();
        // With no listener, or a listener already collected, zooming is allowed.
        if (listener == null || listener.canBeginZooming(this)) {
            return true;
        }
        return false;
    }

    /**
     * When changing the image dimension between orientations - store the current image width
     * and height values, as these will then be the old view dimensions when onMeasure is called
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        savePreviousImageValues();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putFloat("saveScale", mCurrentScale);
        bundle.putFloat("translateX", mCurrentTranslateX);
        bundle.putFloat("translateY", mCurrentTranslateY);
        bundle.putInt("viewWidth", mViewWidth);
        bundle.putInt("viewHeight", mViewHeight);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // These keys must match those written in onSaveInstanceState. The saved size becomes
            // the previous size.
            mCurrentScale = bundle.getFloat("saveScale");
            mCurrentTranslateX = bundle.getFloat("translateX");
            mCurrentTranslateY = bundle.getFloat("translateY");
            mPrevViewHeight = bundle.getInt("viewHeight");
            mPrevViewWidth = bundle.getInt("viewWidth");
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
            return;
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Save the current width and height of the image
     */
    private void savePreviousImageValues() {
        mPrevViewHeight = mViewHeight;
        mPrevViewWidth = mViewWidth;
    }

    public boolean onDoubleTap(MotionEvent e) {
        // Ignored while any gesture, zoom animation or fling is active.
        if (mState != State.NONE || mZoom != null || mFling != null) {
            return false;
        }

        if (!canBeZoomed()) {
            return false;
        }

        // Toggles: at or below the minimum goes to the maximum, anything above goes back to the
        // minimum.
        float targetZoom = (mCurrentScale <= getMinZoom()) ? getMaxZoom() : getMinZoom();

        // Already at the target zoom
        if (mCurrentScale == targetZoom) {
            return false;
        }

        final float x = e.getX();
        final float y = e.getY();
        final float[] targetCoords = new float[2];
        final View deepestChild = findDeepestChild(ZoomView.this, x, y);
        convertFromParentViewToChild(ZoomView.this, deepestChild, x, y, targetCoords, false);
        final float finalTargetX = targetCoords[0];
        final float finalTargetY = targetCoords[1];
        final View rootView = convertPointFromChildView(deepestChild, finalTargetX, finalTargetY, targetCoords);

        if (targetZoom > getMinZoom()) {
            boolean startedZooming = !mZoomed;
            mZoomed = true;
            if (startedZooming) {
                notifyZoomingBegan();
            }
        } else if (targetZoom <= getMinZoom()) {
            // Announced before the animation starts. onZoomingEnded follows from Zoom.run only if
            // the final scale is 1 or less.
            notifyZoomingWillEnd();
        }

        if (!mZoomed) {
            Log.warn("Starting zoom while not zoomed.");
            return false;
        }

        if (mScaleDetector.isInProgress()) {
            Log.warn("Shouldn't start animating while being scaled by gesture.");
            return false;
        }

        mZoom = new Zoom(1.0f, 0, 0); // placeholder until the delayed zoom below starts

        // The tapped point crosses the 16 ms delay in root coordinates and is mapped back into
        // this view afterwards. Any move of this view within the root during the delay, for
        // example after onZoomingBegan, is therefore included. If the mapping fails, as when this
        // view is itself the root, the point relative to deepestChild is used.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                float targetPanXDistance = finalTargetX;
                float targetPanYDistance = finalTargetY;
                if (convertFromParentViewToChild(rootView, ZoomView.this, targetCoords[0], targetCoords[1], targetCoords, false)) {
                    targetPanXDistance = targetCoords[0];
                    targetPanYDistance = targetCoords[1];
                }

                mZoom = new Zoom(targetZoom, targetPanXDistance, targetPanYDistance);
                compatPostOnAnimation(mZoom);

            }
        }, 16);
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is taken from the specs as given, whatever their mode.
        mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        mViewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mViewWidth, mViewHeight);

        mNeedsZoomedViewLayout = false;

        updateContentTransform();
    }

    /**
     * Applies a translation requested by panContentPointToCenter.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {

        if (mHasPendingTranslate) {
            mHasPendingTranslate = false;
            // Center pending point after updating the translation
            mCurrentTranslateX = (float) mViewWidth / 2.f - mPendingTranslateX * mCurrentScale;
            mCurrentTranslateY = (float) mViewHeight / 2.f - mPendingTranslateY * mCurrentScale;

            // don't constrain the translation while a zoom animation is running
            if (mState != State.ANIMATE_ZOOM) {
                fixTranslation();
            }
            updateContentTransform();
        }

        if (mZoom != null) { // refresh the starting point of a running zoom animation
            mZoom.updateTranslation();
        }
    }

    public void setZoom(float scale) {
        setZoom(scale, getContentWidth() / 2.0f, getContentHeight() / 2.0f);
    }

    public void setZoom(float scale, float focusX, float focusY) {
        // Both bounds are inclusive: a scale equal to the minimum or maximum is accepted.
        if (scale < mMinScale || scale > mMaxScale) {
            throw new UnsupportedOperationException("Scale must be greater than mMinScale and less than mMaxScale");
        }

        if (focusX < 0 || focusX > mContentWidth || focusY < 0 || focusY > mContentHeight) {
            throw new UnsupportedOperationException("focusX and focusY must range in value between 0 and mContent(Width|Height)");
        }

        // After the reset, scale is 1 and translation 0, so deltaScaleFactor below equals scale.
        resetZoom();

        boolean startedZooming = false;
        // Scale 1 leaves the view unzoomed, and scaleWithFocus then logs and does nothing.
        if (scale != 1.0f && !mZoomed) {
            mZoomed = true;
            startedZooming = true;
        }

        if (scale != 1.0f && startedZooming) {
            notifyZoomingBegan();
        }

        float deltaScaleFactor = scale / mCurrentScale;
        scaleWithFocus(deltaScaleFactor, focusX, focusY);
        mCurrentScale = scale;

        updateContentTransform();
    }

    public void resetZoom() {
        // Raising the generation makes an in-progress pinch ignore its remaining callbacks.
        mZoomGeneration++;

        boolean wasZoomed = isZoomed();

        if (mScaleDetector.isInProgress()) {
            Log.debug("resetZoom invoked while ScaleDetector already in progress, scale will be ignored");
        }

        mCurrentScale = 1.0f;
        mCurrentTranslateX = 0f;
        mCurrentTranslateY = 0f;
        mZoomed = false;
        setState(State.NONE);
        mHasPendingTranslate = false;

        if (mZoom != null) {
            mZoom.cancel();
            mZoom = null;
        }

        if (mFling != null) {
            mFling.cancel();
            mFling = null;
        }

        updateContentTransform();

        // onZoomingEnded is sent only when onZoomingBegan was.
        if (wasZoomed && mHasNotifiedZoomingBegan) {
            notifyZoomingEnded();
        }
    }

    /**
     * Requests that the given content point is centered in the view on the next layout.
     * Ignored when not zoomed.
     *
     * @param pendingTranslateX  The x coordinate of the content point,
     * @param pendingTranslateY  The y coordinate of the content point.
     */
    public void panContentPointToCenter(float pendingTranslateX, float pendingTranslateY) {
        if (!mZoomed) {
            return;
        }

        mHasPendingTranslate = true;
        requestLayout();

        // Save the point pending center
        mPendingTranslateX = pendingTranslateX;
        mPendingTranslateY = pendingTranslateY;
    }

    /**
     * Scales the content by the given factor around a focus point.
     * Scales outside the super min/max limits are ignored.
     *
     * @param scale specifies the scale float to scale with.
     * @param focusX scale on x direction with center focusX.
     * @param focusY scale on y direction with center focusY.
     */
    private void scaleWithFocus (float scale, float focusX, float focusY) {
        // Callers must set mZoomed before scaling, as onScaleBegin and setZoom do.
        if (!mZoomed) {
            Log.error("Changing mCurrentScale while not zoomed.");
            return;
        }

        float newScale = mCurrentScale * scale;
        // A step that would leave the super limits is dropped rather than clamped, so the scale
        // stays where it was. With the default limits 1 and 3, the bounds are 0.75 and 3.75.
        if (newScale < mSuperMinScale) {
            return;
        }

        if (newScale > mSuperMaxScale) {
            return;
        }

        mCurrentScale = newScale;
        // Keeps the content under the focus point in place. Content c is drawn at T + s * c, and
        // T' = F + f * (T - F) maps the same c back to F. For example, T 0, F 100 and f 2 give T'
        // -100, and content 100 is drawn at -100 + 200 = 100.
        mCurrentTranslateX = focusX + scale * (mCurrentTranslateX - focusX);
        mCurrentTranslateY = focusY + scale * (mCurrentTranslateY - focusY);
    }

    /**
     * Logs the current zoom state.
     */
    public void debugPrintStuff() {
        Log.debug(this + " zoomedView " + mZoomedView + ", current scale " + mCurrentScale + ", current translate (" + mCurrentTranslateX + ", " + mCurrentTranslateY + ")");
    }

    @Override
    public String toString() {
        return "ZoomView{" +
                "mContentOriginX=" + mContentOriginX +
                ", mContentOriginY=" + mContentOriginY +
                ", mContentWidth=" + mContentWidth +
                ", mContentHeight=" + mContentHeight +
                ", mZoomedView=" + mZoomedView +
                ", mNeedsZoomedViewLayout=" + mNeedsZoomedViewLayout +
                ", mZoomed=" + mZoomed +
                ", mHasNotifiedZoomingBegan=" + mHasNotifiedZoomingBegan +
                ", mCurrentScale=" + mCurrentScale +
                ", mCurrentTranslateX=" + mCurrentTranslateX +
                ", mCurrentTranslateY=" + mCurrentTranslateY +
                ", mHasPendingTranslate=" + mHasPendingTranslate +
                ", mPendingTranslateX=" + mPendingTranslateX +
                ", mPendingTranslateY=" + mPendingTranslateY +
                ", mState=" + mState +
                ", mMinScale=" + mMinScale +
                ", mMaxScale=" + mMaxScale +
                ", mSuperMinScale=" + mSuperMinScale +
                ", mSuperMaxScale=" + mSuperMaxScale +
                ", mFling=" + mFling +
                ", mZoom=" + mZoom +
                ", mViewWidth=" + mViewWidth +
                ", mViewHeight=" + mViewHeight +
                ", mPrevViewWidth=" + mPrevViewWidth +
                ", mPrevViewHeight=" + mPrevViewHeight +
                '}';
    }

    /**
     * Applies the current scale and translation to the zoomed view and the auxiliary views.
     */
    public void updateContentTransform() {
        updateContentTransform(true);
    }

    private void updateContentTransform(boolean fixTranslation) {
        if (isZoomed()) {
            updateContentTransformForZoomedState(fixTranslation);
        } else {
            updateContentTransformForUnzoomedState();
        }
    }

    private void updateContentTransformForUnzoomedState() {
        // When unzoomed, the stored translation is ignored. The zoomed view gets identity, and
        // auxiliary views return to their base scale with no translation.
        setViewTransform(mZoomedView, 1.0f, 1.0f, 0f, 0f);

        for (AuxiliaryView av : mAuxiliaryViews) {
            final View view = av.getView();
            final float originalScale = av.getOriginalScale();
            setViewTransform(view, originalScale, originalScale, 0f, 0f);
        }
    }

    private void updateContentTransformForZoomedState(boolean fixTranslation) {
        // fix translation and scale
        float actualCurrentTranslateX = mCurrentTranslateX;
        float actualCurrentTranslateY = mCurrentTranslateY;
        float actualCurrentScale = mCurrentScale;
        // Only the applied values are constrained; mCurrentTranslateX/Y keep whatever gestures
        // wrote. During a drag the stored value can run past the edge while the content stays at
        // the edge, until fixTranslation on release.
        if (fixTranslation) {
            actualCurrentTranslateX = constrainTranslation(actualCurrentScale, actualCurrentTranslateX, mContentOriginX, mContentWidth, mViewWidth);
            actualCurrentTranslateY = constrainTranslation(actualCurrentScale, actualCurrentTranslateY, mContentOriginY, mContentHeight, mViewHeight);
        }

        // apply transform
        setViewTransform(mZoomedView, actualCurrentScale, actualCurrentScale, actualCurrentTranslateX, actualCurrentTranslateY);

        // update auxiliary view positions
        for (AuxiliaryView av : mAuxiliaryViews) {
            final View view = av.getView();
            final float originalScale = av.getOriginalScale();
            // Each auxiliary view keeps its own base scale, multiplied by the content scale.
            final float transformedScale = actualCurrentScale * originalScale;
            // For a view laid out at getOriginalX(), this translation draws its left edge at T + s
            // * originalX, where the zoomed content draws that coordinate. For example, T -100, s
            // 2 and x 50 give translate -50 and left edge 0 = -100 + 2 * 50.
            final float translateX = actualCurrentTranslateX + (actualCurrentScale - 1f) * av.getOriginalX();
            final float translateY = actualCurrentTranslateY + (actualCurrentScale - 1f) * av.getOriginalY();

            setViewTransform(view, transformedScale, transformedScale, translateX, translateY);
        }
    }

    private void setViewTransform(final View view, final float scaleX, final float scaleY, final float translationX, final float translationY) {
        // A transform containing NaN is dropped, and the view keeps its previous transform.
        if (Float.isNaN(scaleX) || Float.isNaN(scaleY)
                || Float.isNaN(translationX) || Float.isNaN(translationY)) {
            Log.error("Incoming transform contains NaN");
            return;
        }

        // reset the anchor point coordinates
        view.setPivotX(0f);
        view.setPivotY(0f);


        // apply transform
        view.setScaleX(scaleX);
        view.setScaleY(scaleY);
        view.setTranslationX(translationX);
        view.setTranslationY(translationY);
    }

    public float getCurrentScale() {
        return mCurrentScale;
    }

    public float getCurrentTranslateX() {
        return mCurrentTranslateX;
    }

    public float getCurrentTranslateY() {
        return mCurrentTranslateY;
    }

    public int getContentOriginX() {
        return mContentOriginX;
    }

    public int getContentOriginY() {
        return mContentOriginY;
    }

    public int getContentWidth() {
        return mContentWidth;
    }

    public float getCurrentContentWidth() {
        return mContentWidth * mCurrentScale;
    }

    public int getContentHeight() {
        return mContentHeight;
    }

    public float getCurrentContentHeight() {
        return mContentHeight * mCurrentScale;
    }

    public boolean isZoomed() {
        return mZoomed;
    }

    /**
     * Returns the current zoom. Used by external callers.
     *
     * @return float - current zoom scale.
     */
    public float getCurrentZoom() {
        return mCurrentScale;
    }

    public void setMaxZoom(float max) {
        mMaxScale = max;
        mSuperMaxScale = SUPER_MAX_MULTIPLIER * mMaxScale;
    }

    public void setMinZoom(float min) {
        mMinScale = min;
        mSuperMinScale = SUPER_MIN_MULTIPLIER * mMinScale;
    }

    public float getMinZoom() {
        return mMinScale;
    }

    public float getMaxZoom() {
        return mMaxScale;
    }

    public void addAuxiliaryView(final AuxiliaryView auxView) {
        mAuxiliaryViews.add(auxView);
        addView(auxView.getView());
    }

    public void removeAuxiliaryView(final View auxView) {
        AuxiliaryView av = getAuxiliaryView(auxView);
        if (av == null) {
            Log.warn("Auxiliary view not found.");
            return;
        }

        removeView(auxView);
        mAuxiliaryViews.remove(av);
    }

    public void removeAllAuxiliaryViews() {
        for (AuxiliaryView av: mAuxiliaryViews) {
            removeView(av.getView());
        }
        mAuxiliaryViews.clear();
    }

    // Lets horizontally scrolling parents know whether the zoomed content can still be panned
    // in the given direction.
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mZoomedView != null && mZoomed) {
            if (mZoom != null) {
                // keep the gesture while a zoom animation is running
                return true;
            }
            // translateX is the view x of the content's leading edge.
            float translateX = mZoomedView.getTranslationX() + mContentOriginX * mCurrentScale;

            // check if the content width is smaller than the view width
            if (getCurrentContentWidth() < mViewWidth) {
                return false;
            } else if (direction < 0 && translateX >= -1.0f) {
                return false;
            } else if (direction > 0 && (Math.abs(translateX) + mViewWidth + 1.0f) >= getCurrentContentWidth()) {
                return false;
            }

            return true;
        }
        return false;
    }

    public MotionEvent convertAuxiliaryViewEventCoordinatesToZoomView(final View v, final MotionEvent event) {
        AuxiliaryView av = getAuxiliaryView(v);
        if (av == null) {
            // An unregistered view gets the input event back. Otherwise a new single-pointer event
            // from MotionEvent.obtain is returned.
            return event;
        }

        // Maps a point in the auxiliary view to unzoomed coordinates using its base scale and
        // position. For example, scale 0.5, x 40 and originalX 100 give 120.
        float x = av.getOriginalScale() * event.getX() + av.getOriginalX();
        float y = av.getOriginalScale() * event.getY() + av.getOriginalY();
        return MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), x, y, event.getMetaState());
    }

    public AuxiliaryView getAuxiliaryView(final View v) {
        for (AuxiliaryView av: mAuxiliaryViews) {
            if (av.getView() == v) {
                return av;
            }
        }
        return null;
    }

    public void setZoomedView(final View zoomView) {
        if (indexOfChild(zoomView) == -1) {
            throw new UnsupportedOperationException("ZoomedView must be a child view of ZoomView");
        }

        mZoomedView = zoomView;
        mNeedsZoomedViewLayout = true;
    }

    /**
     * Allows deriving classes to extend the callbacks of pan and zoom gestures
     * These methods are called before forwarding the message to the listener if any.
     */
    public void onPan(float newCurrentTranslateX, float newCurrentTranslateY) {}

    public void onPanEnded() {}

    public void onZoomed () { }
    public void onZoomingBegan() { }
    public void onZoomingEnded() { }
    public void onZoomingWillEnd() { }

    /**
     * Sets the listener for zoom and pan events. The listener is held weakly.
     *
     * @param listener Interested listener, or null to remove it.
     */
    public void setZoomViewListener(final ZoomViewListener listener) {
        // Held weakly, so the listener needs another strong reference to keep receiving callbacks.
        if (listener != null) {
            mZoomViewListener = new WeakReference<>(listener);
        } else {
            mZoomViewListener = null;
        }
    }

    private ZoomViewListener getZoomViewListener() {
        return (mZoomViewListener == null) ? null : mZoomViewListener.get();
    }

    private void notifyZoomed() {
        // Hook and listener calls are skipped while unzoomed. notifyZoomingEnded has no such check
        // because it runs after mZoomed is cleared.
        if (!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }

        onZoomed();
        ZoomViewListener listener = getZoomViewListener();
        if (listener == null) {
            return;
        }

        listener.onZoomed(this, getCurrentZoom());
    }

    private void notifyListenerOnPan() {
        if (!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }

        // The subclass hook gets the constrained translation, while the listener only gets the
        // view and reads state itself.
        onPanWithConstrainedTranslation();

        ZoomViewListener listener = getZoomViewListener();
        if (listener == null) {
            return;
        }

        listener.onPan(this);
    }

    private void onPanWithConstrainedTranslation () {
        float fixedTransX = constrainTranslation(mCurrentScale, mCurrentTranslateX, mContentOriginX, mContentWidth, mViewWidth);
        float fixedTransY = constrainTranslation(mCurrentScale, mCurrentTranslateY, mContentOriginY, mContentHeight, mViewHeight);

        onPan(fixedTransX, fixedTransY);
    }

    private void notifyZoomingBegan() {
        Log.debug("notifyZoomingBegan, mHasNotifiedZoomingBegan: " + mHasNotifiedZoomingBegan);
        if (!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }

        onZoomingBegan();
        mHasNotifiedZoomingBegan = true;

        ZoomViewListener listener = getZoomViewListener();
        if (listener == null) {
            return;
        }

        listener.onZoomingBegan(this);
    }

    private void notifyZoomingWillEnd() {
        if (!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }

        onZoomingWillEnd();

        ZoomViewListener listener = getZoomViewListener();
        if (listener == null) {
            return;
        }

        listener.onZoomingWillEnd(this);
    }

    private void notifyZoomingEnded() {
        Log.debug("notifyZoomingEnded, mHasNotifiedZoomingBegan: " + mHasNotifiedZoomingBegan);
        onZoomingEnded();
        mHasNotifiedZoomingBegan = false;

        ZoomViewListener listener = getZoomViewListener();
        if (listener == null) {
            return;
        }

        listener.onZoomingEnded(this);
    }

    public PointF getContentPoint(final float translatedX, final float translatedY) {
        if (mZoomed) {
            // translatedX: coordinate of a point from viewX, viewY within content
            // viewX, viewY: coordinate relative to a view
            // translation, scale, origin: offset of translated content relative to view

            if (mHasPendingTranslate) {
                // Before onLayout applies a pending center, the translation is stale, so the input
                // is returned unchanged.
                Log.error("Pending translation not handled");
                return new PointF(translatedX, translatedY);
            }

            float fixTransX = constrainTranslation(mCurrentScale, mCurrentTranslateX, mContentOriginX, mContentWidth, mViewWidth);
            float fixTransY = constrainTranslation(mCurrentScale, mCurrentTranslateY, mContentOriginY, mContentHeight, mViewHeight);

            // convert to content coordinates
            float contentX = (translatedX - fixTransX) / mCurrentScale;
            float contentY = (translatedY - fixTransY) / mCurrentScale;
            return new PointF(contentX, contentY);
        }

        return new PointF(translatedX, translatedY);
    }

}
