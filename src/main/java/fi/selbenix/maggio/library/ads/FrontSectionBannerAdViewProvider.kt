package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import kotlin.properties.Delegates

class FrontSectionBannerAdViewProvider internal constructor(
    private val context: Context,
    private val adViewProvider: (String, String) -> AdViewContainer?,
    val bannerAdViews: FrontSectionBannerAdStorage
) {
    /**
     * Reacts only to real changes. Showing ads loads the attached banners. Hiding ads disposes
     * every banner (sending height 0) and then preloads them again so they are ready for the next
     * show.
     */
    var adsAreVisible: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (newValue != oldValue) {
            if (newValue) {
                this.loadAdsIntoVisibleBanners()
            } else {
                this.invalidate()
                this.preloadCurrentBanners()
            }
        }
    }

    internal fun loadAdsIntoVisibleBanners() {
        // Banners without a parent are skipped here. They load when bannerViewForBanner is called
        // again while ads are visible.
        val visibleBanners = bannerAdViews.values.filter(BannerAdView::isInAVisiblePosition)
        visibleBanners.forEach { it.load() }
    }

    internal fun preloadCurrentBanners() {
        bannerAdViews.values.forEach { it.preload() }
    }

    /**
     * Returns the view associated with the given `bannerAd`. The view is internally cached, and
     * will be presented to all callers for the duration of the object's lifetime.
     *
     *
     * The contained ad is started right away if ads are currently visible.
     *
     *
     *
     * @param bannerAd: Ad banner data, used to parameterize the underlying ad view.
     *
     * @return The `BannerAdView` associated with the banner, if one can be created.
     */
    fun bannerViewForBanner(bannerAd: NewsBannerAd): BannerAdView? {
        var bannerAdView = bannerAdViews[bannerAd.id]
        if (bannerAdView == null) {
            // A null adData is passed as an empty string. If no container can be made, nothing is
            // cached, so a later call retries.
            val adProvider: AdViewContainer =
                adViewProvider(bannerAd.adProvider, bannerAd.adData ?: "") ?: return null
            bannerAdView = BannerAdView(context, adProvider)
            bannerAdViews[bannerAd.id] = bannerAdView
        }

        // Ads are currently visible, so the banner view should install an ad. This is also the
        // case when the `BannerAdView` object is added back into the view hierarchy.
        if (adsAreVisible) {
            // This is called on every request while ads are visible. A load on a banner that
            // already has a child adds nothing, because addAdViewAsSubviewIfPossible returns
            // early.
            bannerAdView.load()
        }

        return bannerAdView
    }

    fun invalidate() {
        bannerAdViews.values.forEach { it.dispose() }
    }

    fun invalidateWithoutResizeCallbacks() {
        bannerAdViews.values.forEach { it.invalidateBanner() }
    }

    fun preloadAds(bannerAds: List<NewsBannerAd>) {
        for (bannerAd in bannerAds) {
            val cachedBannerView = bannerAdViews[bannerAd.id]
            if (cachedBannerView == null) {
                // Banners whose container can't be created are skipped without being cached.
                val adProvider = adViewProvider(bannerAd.adProvider, bannerAd.adData ?: "") ?: continue
                val bannerAdView = BannerAdView(context, adProvider)
                bannerAdViews[bannerAd.id] = bannerAdView
                bannerAdView.preload()
            } else {
                cachedBannerView.preload()
            }
        }
    }
}
