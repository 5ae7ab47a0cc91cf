/*
 * Builds news feed providers and local-news content coordinators, and caches both by URL string.
 * Each one is wired to an on-disk cache, front-image download machinery and article-asset download
 * machinery. All of these live under an asset directory whose name comes from the feed URL. The
 * public getNewsFeedProvider variants turn a merge configuration into a merge caller and then
 * consult the provider cache. On a miss, they build a provider and register it with the offline
 * cacher. Temporal providers skip the cache and the cacher entirely. purgeOldFeedFolders removes
 * stale folders using the same URL-to-directory naming, run on the background executor.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.localnews.LocalNewsContentDownloaderCoordinator
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.asset.NewsArticleAssetProvider
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import fi.selbenix.maggio.library.util.FetchHolder
import fi.selbenix.rxjava.Single
import java.io.File

/**
 * Network state, offline mode, n3k configuration, feed URLs and feed configs arrive as lambdas, so
 * each build reads their values at that moment rather than at construction.
 */
class NewsFeedProviderFactory(
    internal val downloadQueue: IUrlDownloadQueue,
    val mraidFileProvider: () -> File?,
    private val assetsBaseDir: String,
    private val displayResolution: IntSize,
    private val screenScale: Int,
    private val imageStore: NewsFeedFrontImagesStore,
    private val networkStateProviderFactory: () -> NetworkStateProvider,
    private val offlineDownloadModeProvider: () -> NewsOfflineDownloadMode,
    private val n3kAssetConfigured: () -> Boolean,
    private val newsFeedFrontImagesSizeCalculatorProvider: (
        feedUrl: String?,
        tabConfiguration: TabConfiguration?
    ) -> NewsFeedFrontImagesSizeCalculator,
    val feedTransformer: FeedTransformer?,
    private val feedUrlProvider: (tabId: String) -> String?,
    private val mergeConfigProvider: (tabId: String) -> NewsFeedMergeConfiguration?,
    private val newsFeedConfigProvider: (urlString: String) -> NewsFeedClientConfiguration?,
    private val mergeCallerFactory: MergeCallerFactory,
    private val localTabGroupIds: List<String>?,
    val impressionBeaconPoster: ImpressionBeaconPoster,
    private val appLifecycle: ApplicationLifecycle,
    internal val jwtProvider: JwtProvider?
) {

    /**
     * Keyed by the exact url string. Once a provider exists, later calls for that URL return it
     * unchanged, so only the first caller's merge caller is used.
     */
    private val newsFeedProviders: HashMap<String, NewsFeedProvider> = hashMapOf()
    /**
     * Keyed by URL. The tabConfiguration given on later calls for a cached URL is ignored.
     */
    private val localNewsContentDownloaderCoordinators: HashMap<String, LocalNewsContentDownloaderCoordinator> =
        hashMapOf()
    internal val backgroundExecutor = ExecutorPool.cpuExecutor
    internal val fsExecutor = ExecutorPool.fsExecutor
    internal val mainThreadExecutor = UiThreadExecutor
    /**
     * Receives only providers cached through getNewsFeedProvider. Temporal providers never reach
     * it.
     */
    private var offlineCacher = NewsOfflineCacher(networkStateProviderFactory, offlineDownloadModeProvider)

    private fun newsFeedProviderFactory(
        feedUrl: String,
        supportArticleAssets: Boolean = false,
        feedId: String?,
        mergeCallerSingle: Single<MergeCaller>?
    ): NewsFeedProvider {
        // Read once per build, so a later configuration change does not affect providers already
        // built.
        val n3kConfigured = n3kAssetConfigured()
        // When article assets are loaded on demand, no bulk front image / asset downloaders are set up.
        val onDemandArticleAssetsEnabled =
            supportArticleAssets || (Provider.onDemandArticleEnabled.value && n3kConfigured)

        // Both checks throw before any downloader or directory object is created for this feed.
        val feedUrlValue = URLDownload.getUrlFromString(feedUrl)
            ?: throw IllegalStateException("Invalid URL.")
        val fetch = FetchHolder.fetch ?: throw IllegalStateException(
            "Fetch isn't initialized."
        )

        // Throws on a null path component. purgeOldFeedFolders derives folder names the same way,
        // and so recognises this directory as active.
        val directoryUnderAssets = File(assetsBaseDir, SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(feedUrl)!!)
        // The asset pack directory is passed as a lambda, so FeedAssetDir reads the holder when it
        // invokes it rather than now.
        val assetDir = FeedAssetDir(directoryUnderAssets.absolutePath) {
            AssetPackHolder.assetPack?.assetsDir
        }

        val feedUrlDownload = downloadQueue.urlDownloadFactory.downloadToMemory(feedUrlValue)
        // A temporal provider with revision "r2" downloads under id "r2". A null revision or a
        // cached provider falls back to the feed URL.
        val feedDownloadId = feedId ?: feedUrl
        // The cache file sits inside the per-feed directory, so purging that folder also removes
        // the cached feed.
        val feedCacheFilePath = File(directoryUnderAssets.absolutePath, "feed_cache").absolutePath
        val feedCacher = NewsFeedCache(
            feedUrl,
            feedCacheFilePath,
            fsExecutor,
            feedTransformer,
            feedDownloadId
        )

        val fetchedNewsFeedFrontImagesStore = imageStore
        val baseDirFrontImagesProvider: (String) -> String = { frontImageFilename ->
            File(fetchedNewsFeedFrontImagesStore.feedPath(feedUrl), frontImageFilename).absolutePath
        }

        val feedFrontImagesDownloader = NewsFeedFrontImagesDownloader(
            feedUrl,
            imageStore,
            fetch,
            screenScale,
            baseDirFrontImagesProvider
        )

        var feedFrontImagesDownloadCoordinator: NewsFeedFrontImagesDownloadCoordinator? = null
        var feedAssetsDownloadCoordinator: NewsFeedAssetsDownloadCoordinator? = null

        // In on-demand mode both coordinators stay null, and NewsFeedProvider receives nulls for
        // them.
        if (!onDemandArticleAssetsEnabled) {
            val networkStateProvider = networkStateProviderFactory()
            // No tab configuration is passed here, unlike getLocalNewsContentCoordinator.
            val frontImagesSizeCalculator = newsFeedFrontImagesSizeCalculatorProvider(feedUrl, null)
            feedFrontImagesDownloadCoordinator = NewsFeedFrontImagesDownloadCoordinator(
                feedFrontImagesDownloader,
                networkStateProvider,
                frontImagesSizeCalculator,
                false
            )

            // Each article and asset type gets its own provider. It writes into a directory keyed
            // by the article uuid, built from a manifest sized to the display resolution and
            // screen scale.
            val articleAssetDownloadMappingProvider: (
                newsArticle: NewsArticle,
                assetType: NewsArticleAssetType
            ) -> NewsArticleAssetProvider = { newsArticle, assetType ->
                val assetManifest = NewsArticleAssetProvider.manifestFromArticle(
                    newsArticle,
                    assetType,
                    displayResolution,
                    screenScale
                )
                val assetDirPath = assetDir.assetDirPathForArticle(newsArticle.uuid().toString())
                NewsArticleAssetProvider(
                    assetManifest,
                    assetDirPath,
                    fetch
                )
            }

            val assetsDownloader = NewsFeedAssetDownloader(
                articleAssetDownloadMappingProvider,
                ExecutorPool.cpuExecutor,
                ExecutorPool.cpuExecutor
            )

            feedAssetsDownloadCoordinator =
                NewsFeedAssetsDownloadCoordinator(assetsDownloader)
        }

        // The config is looked up by the string form of the parsed download URL, not by feedUrl
        // itself. A missing config means background refresh is not skipped.
        val skipBackgroundRefresh =
            newsFeedConfigProvider(feedUrlDownload.url.toString())?.skipBackgroundRefresh ?: false

        // The same lookup is repeated, and a missing config means no authorization header is sent.
        val sendAuthHeader = newsFeedConfigProvider(feedUrlDownload.url.toString())?.sendAuthorizationHeader ?: false

        // The downloader is supplied as a factory taking a listener, so a new NewsFeedDownloader
        // is created per listener. Its token lambda runs at request time and yields null when the
        // header is disabled or no JWT provider exists.
        return NewsFeedProvider(
            feedUrlDownload.url.toString(),
            assetDir,
            feedFrontImagesDownloadCoordinator,
            feedAssetsDownloadCoordinator,
            backgroundExecutor,
            skipBackgroundRefresh,
            { appLifecycle.appIsInBackground() },
            { listener: NewsFeedDownloader.Listener ->
                NewsFeedDownloader(
                    feedUrl,
                    downloadQueue,
                    feedUrlDownload,
                    feedCacher,
                    listener,
                    mergeCallerSingle,
                    mainThreadExecutor,
                    feedTransformer,
                    feedDownloadId,
                    backgroundExecutor,
                    fsExecutor,
                    { if (sendAuthHeader) jwtProvider?.jwt else null }
                )
            }
        )
    }

    /**
     * Mirrors the provider build but always creates both download coordinators. It sizes front
     * images with the given tabConfiguration and caches the result by url.
     */
    fun getLocalNewsContentCoordinator(url: String, tabConfiguration: TabConfiguration): LocalNewsContentDownloaderCoordinator {
        val localNewsContentDownloaderCoordinator = localNewsContentDownloaderCoordinators[url]
        if (localNewsContentDownloaderCoordinator != null) {
            return localNewsContentDownloaderCoordinator
        }

        val fetch = FetchHolder.fetch ?: throw IllegalStateException(
            "Fetch isn ot initialized."
        )

        val directoryUnderAssets = File(assetsBaseDir, SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(url)!!)

        val fetchedFeedAssetDir = FeedAssetDir(directoryUnderAssets.absolutePath) {
            AssetPackHolder.assetPack?.assetsDir
        }

        val baseDirFrontImagesProvider: (String) -> String = { frontImageFilename ->
            File(imageStore.feedPath(url), frontImageFilename).absolutePath
        }

        val feedFrontImagesDownloader = NewsFeedFrontImagesDownloader(
            url,
            imageStore,
            fetch,
            screenScale,
            baseDirFrontImagesProvider
        )

        val networkStateProvider = networkStateProviderFactory()
        val sizeCalculator = newsFeedFrontImagesSizeCalculatorProvider(url, tabConfiguration)
        val feedFrontImagesDownloadCoordinator = NewsFeedFrontImagesDownloadCoordinator(
            feedFrontImagesDownloader,
            networkStateProvider,
            sizeCalculator,
            false
        )

        val articleAssetDownloadMappingProvider: (
            newsArticle: NewsArticle,
            assetType: NewsArticleAssetType
        ) -> NewsArticleAssetProvider = { newsArticle, assetType ->
            val assetManifest = NewsArticleAssetProvider.manifestFromArticle(
                newsArticle,
                assetType,
                displayResolution,
                screenScale
            )
            val assetDirPath = fetchedFeedAssetDir.assetDirPathForArticle(newsArticle.uuid().toString())
            NewsArticleAssetProvider(
                assetManifest,
                assetDirPath,
                fetch
            )
        }
        val assetsDownloader = NewsFeedAssetDownloader(
            articleAssetDownloadMappingProvider,
            ExecutorPool.cpuExecutor,
            ExecutorPool.cpuExecutor
        )
        val fetchedFeedContentDownloadCoordinator = NewsFeedAssetsDownloadCoordinator(assetsDownloader)
        val defaultCoordinator = LocalNewsContentDownloaderCoordinator(feedFrontImagesDownloadCoordinator, fetchedFeedContentDownloadCoordinator)
        // The coordinator is stored only after everything is built, so a throw above leaves no
        // cache entry.
        localNewsContentDownloaderCoordinators[url] = defaultCoordinator

        return defaultCoordinator
    }

    /**
     * The merge caller is made on every call, even when a cached provider already exists, in which
     * case it goes unused.
     */
    fun getNewsFeedProvider(feedConfig: NewsFeedClientConfiguration): NewsFeedProvider {
        val mergeCallerSingle = feedConfig.mergeConfig?.let { mergeCallerFactory.make(it) }
        return getNewsFeedProvider(feedConfig.url, mergeCallerSingle)
    }

    /**
     * Returns null when the tab has no feed URL. Otherwise the tab's merge configuration, possibly
     * null, goes through the same cached path.
     */
    fun getNewsFeedProviderFromTabId(tabId: String): NewsFeedProvider? {
        val url = feedUrlProvider(tabId) ?: return null
        return getNewsFeedProvider(url, mergeConfigProvider(tabId))
    }

    /**
     * Builds a new factory on each call without caching. Image paths resolve under the image
     * store's folder for this url.
     */
    fun imageLoaderFactory(url: String): NewsFeedFrontImageLoaderFactory {
        val baseDirFrontImagesProvider: (String) -> String = { articleUuid ->
            File(imageStore.feedPath(url), articleUuid).absolutePath
        }
        return NewsFeedFrontImageLoaderFactory(imageStore, baseDirFrontImagesProvider)
    }

    /**
     * Only cached providers are preloaded, so temporal providers and local-news coordinators are
     * not touched.
     */
    fun preloadCurrentFeeds() {
        for ((_, value) in newsFeedProviders) {
            val provider = value
            provider.preload()
        }
    }

    fun getNewsFeedProvider(url: String, mergeConfig: NewsFeedMergeConfiguration?): NewsFeedProvider {
        val mergeCallerSingle = mergeConfig?.let { mergeCallerFactory.make(it) }
        return getNewsFeedProvider(url, mergeCallerSingle)
    }

    /**
     * Check-then-create on a plain HashMap. A second call with the same URL returns the first
     * provider.
     */
    fun getNewsFeedProvider(url: String, mergeCallerSingle: Single<MergeCaller>?): NewsFeedProvider {
        val newsFeedProvider = newsFeedProviders[url]
        if (newsFeedProvider != null) {
            return newsFeedProvider
        }

        val newProvider = newsFeedProviderFactory(
            url,
            feedId = null,
            mergeCallerSingle = mergeCallerSingle
        )
        // Registered with the offline cacher before being cached. A failed build throws earlier,
        // so neither step happens.
        offlineCacher.addFeed(url, newProvider)
        newsFeedProviders[url] = newProvider

        return newProvider
    }

    /**
     * Never cached or handed to the offline cacher. Each call builds a fresh provider with
     * on-demand assets and no merge caller.
     */
    fun getTemporalFeedProvider(url: String, revision: String?): NewsFeedProvider {
        return newsFeedProviderFactory(url, supportArticleAssets = true, feedId = revision, mergeCallerSingle = null)
    }

    /**
     * Returns at once. The scan and any deletions happen later on the background executor.
     */
    fun purgeOldFeedFolders(currentActiveFeedUrls: Array<String>) {
        backgroundExecutor.execute {
            // Paths are built exactly as in the provider build, so File equality below matches
            // active folders by identical path strings.
            val currentActiveDirs = ArrayList<File>(currentActiveFeedUrls.size).apply {
                for (feedUrl in currentActiveFeedUrls) {
                    this.add(File(assetsBaseDir, SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(feedUrl)!!))
                }
            }
            // listFiles yields null when the base directory is missing or unreadable, in which
            // case nothing is deleted.
            val existingFolders = File(assetsBaseDir).listFiles()?.asSequence()
            existingFolders?.forEach { folder ->
                // Folders belonging to local tab groups are kept even if not among the active feeds.
                val isLocalTab = localTabGroupIds?.firstOrNull { folder.name.startsWith(it) } != null
                // Only folders that are neither active nor local-tab are deleted, including all
                // their contents such as feed_cache.
                if (!currentActiveDirs.contains(folder) && !isLocalTab) {
                    Helpers.deleteDirectory(folder)
                }
            }
        }
    }
}
