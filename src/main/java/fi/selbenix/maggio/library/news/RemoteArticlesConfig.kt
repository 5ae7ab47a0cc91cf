/*
 * Groups the base URL for downloading remote articles with the display configuration for single
 * articles and the on-demand configuration.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import java.net.URL

data class RemoteArticlesConfig(val remoteArticlesDownloadBaseUrl: URL,
                                val singleArticleDisplayConfiguration: NewsArticlesDisplayConfiguration,
                                val onDemandConfiguration: OnDemandConfig
)
