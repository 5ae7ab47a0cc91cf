/*
 * Finds a news article by UUID. It first searches the last successful update of each tab's feed
 * provider, then falls back to the most recently downloaded remote article. The companion holds a
 * shared instance for other code to set and read.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration
import java.util.UUID

class NewsArticlesTracker(private val tabConfigurations: Array<TabConfiguration>) {
    private val newsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder
    var latestRemoteArticleDownloaded: NewsArticle? = null

    /**
     * A null uuid returns null. Tabs without a feed URL, or whose URL yields no provider from the
     * factory, are skipped. Only articles from lastSuccessfulUpdate are searched, so a feed that
     * has never updated contributes nothing.
     */
    fun findArticle(uuid: UUID?): ArticleSearchResult? {
        uuid ?: return null
        // The tab configurations and their providers are searched in order; the first match is returned
        tabConfigurations
            .mapNotNull { config -> config.newsFeedConfig?.url?.run { this to config } }
            .mapNotNull { (url, config) ->
                val provider = newsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(url, config.newsFeedConfig?.mergeConfig)
                provider?.run { this to config }
            }
            .forEach { (provider, config) ->
                provider.lastSuccessfulUpdate?.articles?.forEach { article ->
                    if (article.uuid() == uuid) {
                        return ArticleSearchResult(article, config)
                    }
                }
            }

        // A match found here has no tab, so tabConfig is null.
        latestRemoteArticleDownloaded?.takeIf { it.uuid() == uuid }?.let {
            return ArticleSearchResult(article = it, tabConfig = null)
        }
        return null
    }

    companion object {
        /**
         * This is null until some code assigns it.
         */
        var configuredInstance: NewsArticlesTracker? = null
    }
}
