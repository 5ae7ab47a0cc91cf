/*
 * Builds the article providers for the swiper from shared, process-wide state. configure stores
 * the user profile, asset directory, display size, scale and fetch. updateFactoryForArticles or
 * updateFactoryForRemoteArticle then replaces articleProviderFactory with a lambda that builds a
 * new provider on every call: a tab-backed feed provider, or a provider holding one remote
 * article. Dynamic feeds are kept separately in a map keyed by feed URL. The remote variant needs
 * configure to have run first; otherwise invoking its factory throws IllegalStateException.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.asset.NewsArticleAssetProvider
import fi.selbenix.maggio.library.news.remote.NewsFullRemoteArticlesProvider
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticleContentProvider
import fi.selbenix.richiefetch.Fetch
import java.util.UUID

object NewsArticlesSwiperContentProviderFactoryHolder {

    /**
     * These defaults stay in effect until configure overwrites them.
     */
    internal var assetsBaseDir: String = ""
    internal var displayResolution: IntSize = IntSize(0, 0)
    internal var screenScale: Int = 1

    private var userProfile: UserProfile? = null

    /**
     * This is null until one of the updateFactory methods runs. The String argument is a feed id,
     * which the remote-article variant ignores.
     */
    var articleProviderFactory: ((String?) -> NewsFullArticlesProvider)? = null

    private val dynamicFeedArticlesProviderMap = mutableMapOf<String, NewsFullArticlesProvider>()

    fun newsFullArticleProviderFactory(
        context: Context,
        feedId: String?,
        singleArticleMode: Boolean,
        singleArticleUuid: UUID? = null,
    ): NewsFullArticlesProvider {
        // Tabs are chosen from the feed's tabs, or from every tab flattened when feedId is null.
        // If that is empty, the group's tabs from the app config are used, and failing those,
        // every tab configuration in the app config. For example, feedId "x" with no holder entry
        // and no group tabs leaves a breadcrumb and returns all configured tabs.
        val tabsConfiguration = if (feedId != null) {
            CurrentTabListHolder.tabsConfiguration[feedId] ?: emptyArray()
        } else {
            // Without a feedId all the configured tabs are considered
            CurrentTabListHolder.tabsConfiguration.values.flatMap { it.toList() }.toTypedArray()
        }.takeIf { it.isNotEmpty() } ?: run {
            val tabs = userProfile?.appConfig?.getTabsForGroup(feedId)?.toTypedArray()
            if (tabs.isNullOrEmpty()) {
                RichieErrorReporting.addBreadcrumb("CurrentTabListHolder didn't contain any tabs and we couldn't find any tabs for the group $feedId ")
                userProfile?.appConfig?.tabConfigurations ?: emptyArray()
            } else {
                tabs
            }
        }
        // The network provider is created once per factory call, but the exclusion lambda queries
        // it for each article it checks.
        val networkStateProvider = NetworkStateProvider(context)
        val excludePolicy: (article: NewsArticle) -> Boolean = { article ->
            excludeArticlePolicy(article, networkStateProvider, singleArticleMode, singleArticleUuid)
        }

        return NewsFullArticlesFeedProvider(
            activeTabs = tabsConfiguration,
            deduplicateArticles = singleArticleMode,
            excludeArticlePolicy = excludePolicy,
        )
    }

    /**
     * A result of true excludes the article. Callers pass singleArticleMode as remote. In that
     * mode, every article whose uuid() differs from articleUuid is dropped, whatever the flag
     * says.
     */
    fun excludeArticlePolicy(
        article: NewsArticle,
        networkStateProvider: NetworkStateProvider,
        remote: Boolean,
        articleUuid: UUID? = null,
    ): Boolean {
        // The flag is read on each call, so a change takes effect on the next check. When it is
        // on, offline state and empty content do not exclude an article.
        val featureFlag = Provider.onDemandArticleEnabled.value
        return if (featureFlag) {
            if (!remote) {
                article.swipeDisabled || article.externalBrowserUrl != null
            } else {
                !(article.uuid() == articleUuid)
            }
        } else {
            // With the flag off, this also drops contentless articles and, while offline, articles
            // that should load from an external URL.
            if (!remote) {
                (!networkStateProvider.isInternetConnectionAvailable && article.shouldBeLoadedFromExternalUrl()) ||
                        article.swipeDisabled ||
                        article.isContentless() ||
                        article.externalBrowserUrl != null
            } else {
                !(article.uuid() == articleUuid)
            }
        }
    }

    /**
     * This must run before a factory set by updateFactoryForRemoteArticle is invoked, or that
     * factory throws for lack of fetch.
     */
    fun configure(
        userProfile: UserProfile,
        assetsBaseDir: String,
        displayResolution: IntSize,
        screenScale: Int,
        fetch: Fetch,
    ) {
        this.userProfile = userProfile
        this.assetsBaseDir = assetsBaseDir
        this.displayResolution = displayResolution
        this.screenScale = screenScale
        this.fetch = fetch
    }

    fun updateFactoryForArticles(
        context: Context,
        singleArticleMode: Boolean,
        singleArticleUuid: UUID? = null,
    ) {
        // The lambda captures the context, so every provider built later uses this same context.
        articleProviderFactory = { feedId ->
            newsFullArticleProviderFactory(context, feedId, singleArticleMode, singleArticleUuid)
        }
    }

    /**
     * An existing entry for the same URL is replaced.
     */
    fun addDynamicFeed(feedUrl: String, feedProvider: NewsFeedProvider) {
        dynamicFeedArticlesProviderMap[feedUrl] =
            NewsDynamicFeedFullArticlesProvider(feedProvider)
    }

    fun getDynamicFeedArticlesProvider(feedUrl: String): NewsFullArticlesProvider? =
        dynamicFeedArticlesProviderMap[feedUrl]

    fun removeDynamicFeed(feedUrl: String) {
        dynamicFeedArticlesProviderMap.remove(feedUrl)
    }

    fun updateFactoryForRemoteArticle(article: NewsArticle) {
        // feedId is ignored, so every invocation builds a new provider for this one article.
        articleProviderFactory = { feedId ->
            newsFullRemoteArticleProviderFactory(article)
        }
    }

    private var fetch: Fetch? = null
    private fun newsFullRemoteArticleProviderFactory(article: NewsArticle): NewsFullArticlesProvider {
        // A local copy lets the downloader lambda below capture a non-null fetch.
        val fetch = this.fetch
            ?: throw IllegalStateException("NewsArticlesSwiperContentProviderFactoryHolder is not configured")
        // The asset-pack directory is supplied as a lambda, so its value is read whenever
        // FeedAssetDir calls it, not now.
        val feedAssetDir = FeedAssetDir(assetsBaseDir) {
            AssetPackHolder.assetPack?.assetsDir
        }
        // For each article and asset type, a manifest is built from the current display resolution
        // and scale. Assets go into a per-article directory named by the article's UUID string.
        // The same CPU executor is passed for both executor arguments.
        val assetDownloader = NewsFeedAssetDownloader(
            { articleToDownloadAssetsFor, assetType ->
                val manifest = NewsArticleAssetProvider.manifestFromArticle(
                    article = articleToDownloadAssetsFor,
                    assetType = assetType,
                    screenSize = displayResolution,
                    scale = screenScale,
                )
                NewsArticleAssetProvider(
                    manifest = manifest,
                    assetDir = feedAssetDir.assetDirPathForArticle(articleToDownloadAssetsFor.uuid().toString()),
                    fetch = fetch,
                )
            },
            ExecutorPool.cpuExecutor,
            ExecutorPool.cpuExecutor,
        )
        val coordinator = NewsFeedAssetsDownloadCoordinator(assetDownloader)
        val remoteArticleProvider =
            NewsRemoteArticleContentProvider(coordinator)
        // The returned provider holds only the given article.
        return NewsFullRemoteArticlesProvider(
            articles = listOf(article),
            contentProvider = remoteArticleProvider,
            feedAssetDir = feedAssetDir,
        )
    }
}
