/*
 * Shared setup for the news tests. configureNews fills the locale holder, FetchHolder and
 * NewsFeedProviderFactoryHolder from one networking object, fixed screen values and the caller's
 * maps of merge scripts and feed URLs, then returns the built factory. idleUntil runs
 * Robolectric's main looper in 10 ms steps until a condition holds. downloadFeed builds on it to
 * turn the provider's listener callback into a blocking call that returns one feed. configureNews
 * must run before anything reads those holders.
 */
package fi.selbenix.maggio.library.news

import android.app.Application
import android.os.Looper
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.IntSize
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi
import fi.selbenix.maggio.library.util.FetchHolder
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File
import org.robolectric.Shadows.shadowOf

const val FEED_URL = "https://appdata.selbenix.fi/feeds/news.json"

/** Configures the locale context (as AppSetup does) and the news feed factory the way MaggioStandaloneApp's configureNews does, with merge scripts as assets and feed URLs by tab id, and the app config's feed filter. */
fun configureNews(app: Application, mergeScripts: Map<String, String> = emptyMap(), feedUrls: Map<String, String> = emptyMap(), filterJs: String? = null,
    imageStore: NewsFeedFrontImagesStore = NewsFeedFrontImagesStore(File(app.filesDir, "news_front_images").absolutePath)): NewsFeedProviderFactory {
    LocaleContextHolder.configure(app, null)
    // One networking object serves the download queue, Fetch, the URL singles of the merge caller
    // and the impression beacons, so they all share it.
    val networking = AppdataNetworkingPrivateApi.createAppdataNetworking(app)
    FetchHolder.fetch = Fetch(File(app.filesDir, "fetch"), File(app.cacheDir, "fetch"), networking)
    // Tab ids missing from feedUrls and script names missing from mergeScripts resolve to null;
    // the transformer is null when no filterJs is given; the display is 1080 by 2340 at scale 3,
    // and offline download is NEVER.
    NewsFeedProviderFactoryHolder.configure(
        downloadQueue = networking,
        mraidFileProvider = { File(app.filesDir, "mraid.js") },
        assetsBaseDir = File(app.filesDir, "news").absolutePath,
        displayResolution = IntSize(1080, 2340),
        screenScale = 3,
        imageStore = imageStore,
        networkStateProviderFactory = { NetworkStateProvider(app) },
        offlineDownloadModeProvider = { NewsOfflineDownloadMode.NEVER },
        n3kAssetConfigured = { false },
        newsFeedFrontImagesSizeCalculatorProvider = { _, tab -> NewsFeedFrontImagesSizeCalculator(app, tab ?: TabConfiguration()) },
        transformer = filterJs?.let { FeedTransformer(it) },
        feedUrlProvider = { feedUrls[it] },
        mergeConfigProvider = { null },
        newsFeedConfigProvider = { null },
        mergeCallerFactory = MergeCallerFactory(
            Single.just(MergeAssetAccess { name -> mergeScripts[name]?.toByteArray() }),
            Schedulers.computation(),
            URLSingleFactory.make(networking),
        ),
        localTabGroupIds = null,
        impressionBeaconPoster = ImpressionBeaconPoster.makeURLDownloading(networking),
        appLifecycle = ApplicationLifecycle(app, object : ApplicationLifecycle.Callbacks {
            override fun onAppToBackground() {}
            override fun onAppToForeground() {}
        }),
        jwtProvider = null,
    )
    // The !! throws if configure left the holder's factory unset.
    return NewsFeedProviderFactoryHolder.factory!!
}

/** Runs the main looper until the condition holds; fails after 20 s. */
fun idleUntil(condition: () -> Boolean) {
    // A 20 000 ms budget measured from the first call.
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        // The deadline is checked before each idle; if the condition already holds on entry, the
        // looper is not run at all, and a timeout throws IllegalStateException "timed out".
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep lets work on other threads progress between looper runs.
        Thread.sleep(10)
    }
}

/** Asks the provider for a download and waits for the next feed it reports. */
fun NewsFeedProvider.downloadFeed(): NewsFeed? {
    // Every reported feed is kept, but only the first is returned.
    val results = mutableListOf<NewsFeed?>()
    val listener = object : NewsFeedProvider.NewsFeedUpdateListener {
        override fun onNewsFeedUpdated(feedId: String, feed: NewsFeed?) { results.add(feed) }
    }
    addListener(listener)
    update()
    // A null feed counts as a report, so the wait ends on it and the function returns null.
    idleUntil { results.isNotEmpty() }
    // Removing the listener stops later updates from touching the list.
    removeListener(listener)
    return results.first()
}
