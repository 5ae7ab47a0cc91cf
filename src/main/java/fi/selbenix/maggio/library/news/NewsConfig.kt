/*
 * Holds the news settings and builds a feed client configuration from them for any feed URL,
 * combining that URL with values from feedConfig and the access entitlements.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode

data class NewsConfig(
    val remoteArticlesConfig: RemoteArticlesConfig?,
    val defaultOfflineDownloadMode: NewsOfflineDownloadMode,
    val universalLinkParserJs: String?,
    val feedFilterFunctionJs: String?,
    val accessEntitlements: List<String>?,
    val feedConfig: FeedConfig,
    val sectionBaseUrl: String?
) {
    /**
     * Passes null for the third and fourth positional arguments, and hands colorsConfig over as
     * the articles display configuration.
     */
    fun newsFeedClientConfiguration(url: String) = NewsFeedClientConfiguration(
        url,
        feedConfig.freeFullArticleAccess,
        null,
        null,
        feedConfig.adSlotIdentifier,
        feedConfig.mergeConfig,
        accessEntitlementsList = accessEntitlements,
        articlesDisplayConfiguration = feedConfig.colorsConfig
    )
}
