/*
 * Holds per-feed settings: ad slot, analytics data, display colours, full-access flag and optional
 * merge rules.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration

data class FeedConfig(
    val adSlotIdentifier: String?,
    val analyticsData: Map<String, Any>,
    val colorsConfig: NewsArticlesDisplayConfiguration,
    val freeFullArticleAccess: Boolean,
    val mergeConfig: NewsFeedMergeConfiguration?
)
