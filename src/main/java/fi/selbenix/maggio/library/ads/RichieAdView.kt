/*
 * Wraps an AdView as an AdViewContainer that creates the view lazily and reports when it has
 * loaded. load and preload behave the same. A first call stores the callback and configures an
 * AdView sized from the dp width and height, and onAdLoaded marks it loaded and fires the callback
 * once. After that, calls run the callback at once, and getView exposes the view only while it is
 * loaded. dispose releases the AdView and resets this state, so the next load starts over.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import fi.selbenix.ads.Ad
import fi.selbenix.ads.AdView
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.Helpers

class RichieAdView(
    private val context: Context,
    private val width: Int,
    private val height: Int,
    private val slotAdFlight: SlotAdFlight
) : AdViewContainer,
    AdView.Listener {
    private var callback: (() -> Unit)? = null
    private var richieAdView: AdView? = null
    private var isAdLoaded = false

    private fun createAdView() {
        // getView() is null until the ad has loaded, so the held AdView is checked directly and a
        // second call before onAdLoaded reuses the one already configured.
        if (richieAdView != null) {
            return
        }

        val ad = AdView(context)
        val layoutParams = FrameLayout.LayoutParams(
            Helpers.convertDpToPixels(
                context,
                width.toFloat()
            ).toInt(),
            Helpers.convertDpToPixels( context, height.toFloat()).toInt()
        )

        // Centering the ad
        layoutParams.gravity = Gravity.CENTER

        ad.layoutParams = layoutParams
        ad.configure(slotAdFlight, this)
        richieAdView = ad
    }

    private fun loadAdView(callback: () -> Unit) {
        if (isAdLoaded) {
            callback()
            return
        }
        // Only the latest callback is kept, so one still pending from an earlier call is replaced
        // and never runs.
        this.callback = callback

        createAdView()
    }

    override fun dispose() {
        richieAdView?.dispose()
        richieAdView = null
        isAdLoaded = false
        callback = null
    }

    override fun getView(): View? {
        return if (isAdLoaded) richieAdView else null
    }

    override fun onAdLoaded(ad: Ad?) {
        isAdLoaded = true

        callback?.invoke()
        callback = null
    }

    override fun didAppear() {
        richieAdView?.didAppear()
    }

    override fun didDisappear() {
        richieAdView?.didDisappear()
    }

    override fun load(callback: () -> Unit) {
        loadAdView(callback)
    }

    override fun preload(callback: () -> Unit) {
        loadAdView(callback)
    }
}
