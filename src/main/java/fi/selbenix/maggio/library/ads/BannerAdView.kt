package fi.selbenix.maggio.library.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import fi.joroistenlehti.R
import fi.selbenix.common.AdViewContainer

@SuppressLint("ViewConstructor")
class BannerAdView(
    context: Context,
    private val adViewContainer: AdViewContainer
) : FrameLayout(context), ViewTreeObserver.OnScrollChangedListener {

    /**
     * The following listener handles the situation where an ad has been initialized *after* the
     * banner was added on screen. When this happens, the banner will already have dimensions,
     * however, it won't resize. Fixing this by listening into view changes that come form the ad
     * itself.
     */
    private var onLayoutChangeListener: OnLayoutChangeListener? = null

    /**
     * Consumers of the BannerAdView are interested in knowing when the banner resizes. In specific,
     * width changes do not need to be tracked, while height changes are always of importance. The
     * following callback is triggered each time the height gets updated, and can be accompanied
     * with a height of zero.
     */
    var heightChangeListener: ((Int) -> Unit)? = null

    /**
     * In order to handle visibility change events (`didAppear`/`didDisappear`), it is important to
     * keep track of the previous state. This is achieved with this private property.
     */
    private var previousVisibilityStatus: Boolean = false

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * Runs from the load/preload callbacks. The ad view is attached at most once, and nothing
     * happens while the container has no view yet.
     */
    private fun addAdViewAsSubviewIfPossible() {
        if (childCount != 0) return
        val childView = adViewContainer.getView() ?: return

        // We need to apply some padding to give ads some breathing room from other content.
        // However, there's no predictable way to find out when the ad is *done* and ready to be
        // rendered, so instead all decisions are based on available knowledge.
        //
        // The following rules are used:
        // 1 > If the ad is visible, or about to be visible
        //   > show padding
        // 2 > If the ad view is collapsed
        //   > hide padding
        // 3 > In cases that do not apply, hide padding
        val layoutParams = childView.layoutParams
        // Missing layout params count as height 0. Heights of 0 or 1 are treated as a collapsed
        // ad, while WRAP_CONTENT (-2) is treated as an ad that will grow, so it gets padding.
        val declaredHeight = layoutParams?.height ?: 0
        if (childView.height > 1 || declaredHeight > 1 || declaredHeight == LayoutParams.WRAP_CONTENT) {
            val padding = context.resources.getDimensionPixelSize(R.dimen.m_list_news_vertical_spacing)
            setPadding(0, 0, 0, padding)
        }

        // Re-sizing this view's dimensions should be relatively trivial, except for the case where
        // the ad has been added to view hierarchy *prior* to being initialized.
        //
        // The following block handles this by attaching a layout listener to the banner view itself.
        onLayoutChangeListener?.let { listener ->
            childView.removeOnLayoutChangeListener(listener)
        }
        // Any earlier listener is removed first so the same child never reports twice. The first
        // pass always fires so consumers learn the initial height even when it matches the old one
        // (e.g. 0 -> 0).
        onLayoutChangeListener = object : OnLayoutChangeListener {
            private var firstPass = true

            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                val newHeight = bottom - top
                val oldHeight = oldBottom - oldTop
                // Banners call this method a lot, and the height property usually remains the same.
                // In order to minimize the number of times the listener is triggered, we check
                // comparing the old and new heights.
                if (newHeight != oldHeight || firstPass) {
                    firstPass = false
                    heightChangeListener?.let { it(newHeight) }
                }
            }
        }
        childView.addOnLayoutChangeListener(onLayoutChangeListener)
        addView(childView)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Scroll changes are the trigger for re-checking visibility while attached. The state is
        // also re-evaluated right away on attach and detach.
        viewTreeObserver.addOnScrollChangedListener(this)
        forwardVisibilityState()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnScrollChangedListener(this)
        forwardVisibilityState()
    }

    private val isAdVisible: Boolean
        get() {
            // Visible means some part of the ad view is on screen. A container without a view
            // counts as not visible.
            return adViewContainer.getView()?.getGlobalVisibleRect(Rect()) ?: false
        }

    private fun forwardVisibilityState() {
        // Early return for when the ad is not displayed on screen.
        if (childCount == 0) return

        // didAppear/didDisappear fire only on transitions. previousVisibilityStatus starts false,
        // so the first visible check sends didAppear.
        val adVisible = isAdVisible
        // The AdView's visibility status has not changed too, meaning there's nothing to do.
        if (adVisible == previousVisibilityStatus) return
        if (adVisible) {
            adViewContainer.didAppear()
        } else {
            adViewContainer.didDisappear()
        }
        previousVisibilityStatus = adVisible
    }

    /**
     * This only checks that the banner has a parent, not whether it is actually on screen.
     */
    val isInAVisiblePosition: Boolean
        get() = parent != null

    fun load() {
        adViewContainer.load {
            addAdViewAsSubviewIfPossible()
        }
    }

    fun preload() {
        adViewContainer.preload {
            addAdViewAsSubviewIfPossible()
        }
    }

    /**
     * Disposes of the underlying views. The BannerAdView is offered back in a fresh state.
     */
    fun dispose() {
        // Firstly, let the AdViewContainer do its thing.
        adViewContainer.dispose()

        // Secondly, remove everything from the current view.
        setPadding(0, 0, 0, 0)
        removeAllViews()
        previousVisibilityStatus = false

        // Consumers are told the height dropped to 0, unlike invalidateBanner, which sends no
        // height callback.
        heightChangeListener?.let { it(0) }
    }

    /**
     * Disposes of the underlying ad view, but maintains the BannerAdView placeholder. This may be
     * useful in scenarios where the banner is still on screen, but needs to be "reloaded". The
     * "reload" functionality needs to account for scenarios where the calling code is not expecting
     * a "did resize" event to be triggered.
     */
    fun invalidateBanner() {
        // NOTE: reloading the banner, however, does not necessarily mean the height is reset to 0.
        adViewContainer.dispose()

        setPadding(0, 0, 0, 0)
        removeAllViews()
        previousVisibilityStatus = false
    }

    override fun onScrollChanged() {
        forwardVisibilityState()
    }
}
