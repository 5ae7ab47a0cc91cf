/*
 * Holds one process-wide NewsFeedProviderFactory that configure builds from the app's download,
 * storage, display, configuration and lifecycle dependencies.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import java.io.File

/**
 * Holds the shared NewsFeedProviderFactory; configure it here and retrieve it from other classes.
 */
object NewsFeedProviderFactoryHolder {
    /**
     * Null until configure runs, so readers must either check for null or run after configuration;
     * every configure call replaces the instance.
     */
    var factory: NewsFeedProviderFactory? = null

    /**
     * Many dependencies arrive as lambdas, letting the factory obtain network state, offline mode,
     * feed URLs and per-key configurations on demand rather than as fixed values.
     */
    fun configure(downloadQueue: IUrlDownloadQueue,
                  mraidFileProvider: () -> File,
                  assetsBaseDir: String, displayResolution: IntSize,
                  screenScale: Int,
                  imageStore: NewsFeedFrontImagesStore,
                  networkStateProviderFactory: () -> NetworkStateProvider,
                  offlineDownloadModeProvider: () -> NewsOfflineDownloadMode,
                  n3kAssetConfigured: () -> Boolean,
                  newsFeedFrontImagesSizeCalculatorProvider:(feedUrl: String?, tabConfiguration: TabConfiguration?) -> NewsFeedFrontImagesSizeCalculator,
                  transformer: FeedTransformer?,
                  feedUrlProvider: (key: String) -> String?,
                  mergeConfigProvider: (key: String) -> NewsFeedMergeConfiguration?,
                  newsFeedConfigProvider: (key: String) -> NewsFeedClientConfiguration?,
                  mergeCallerFactory: MergeCallerFactory,
                  localTabGroupIds: List<String>?,
                  impressionBeaconPoster: ImpressionBeaconPoster,
                  appLifecycle: ApplicationLifecycle,
                  jwtProvider: JwtProvider?) {
        // Arguments are passed by position in the same order as the parameter list. Any reordering
        // of the NewsFeedProviderFactory constructor parameters must be mirrored here.
        factory = NewsFeedProviderFactory(
            downloadQueue,
            mraidFileProvider,
            assetsBaseDir,
            displayResolution,
            screenScale,
            imageStore,
            networkStateProviderFactory,
            offlineDownloadModeProvider,
            n3kAssetConfigured,
            newsFeedFrontImagesSizeCalculatorProvider,
            transformer,
            feedUrlProvider,
            mergeConfigProvider,
            newsFeedConfigProvider,
            mergeCallerFactory,
            localTabGroupIds,
            impressionBeaconPoster,
            appLifecycle,
            jwtProvider
                      )
    }
}
