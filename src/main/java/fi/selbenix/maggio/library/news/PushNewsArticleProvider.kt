package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

/**
 * Provider for news article push notifications.
 * Contains a functionality to update the data and fetch a news article from the relevant news feed
 * by searching by the publisher item id.
 *
 * First it will be searched from the existing data. If no match was found, this provider will
 * update the news feeds to try to find a news article with the publisher item id.
 */
public class PushNewsArticleProvider(internal val tabConfigurations: Array<TabConfiguration>) {

  internal var newsArticleProvider =
    NewsFullArticlesFeedProvider(tabConfigurations)

  /**
   * Refreshes every news feed provider and reports the first article found after any update; null
   * only after all providers have updated without a match.
   */
  private fun updateFeeds(id: String,
                          callback: (NewsArticle?, NewsFeedClientConfiguration?) -> Unit) {
    val configs = ArrayList(tabConfigurations.mapNotNull { tabConfiguration ->
      tabConfiguration.newsFeedConfig
    })

    var found = false

    val providers = ArrayList(configs.mapNotNull { config ->
      NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(config)
    })

    // Tracks which providers have reported an update; false means still waiting.
    val map = providers.map { it to false }.toMap().toMutableMap()

    for (provider in providers) {
      provider.addListener(object : NewsFeedProvider.NewsFeedUpdateListener {
        override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
          // Each listener handles one update only.
          provider.removeListener(this)
          map[provider] = true

          if (found) {
            return
          }

          // Rebuilt after each update so the search sees the freshly loaded feed data.
          newsArticleProvider = NewsFullArticlesFeedProvider(tabConfigurations)
          val articleAndFeedConfig =
            newsArticleProvider.articleForPublisherItemId(id)

          if (articleAndFeedConfig != null) {
            callback.invoke(articleAndFeedConfig.first, articleAndFeedConfig.second)
            // Later updates then return early, so the callback runs at most once with an article.
            found = true
          } else if (!map.values.contains(false)) {
            // Only return null from callback when no providers are waiting for more updates
            callback.invoke(null, null)
          }
        }
      })

      provider.update()
    }
  }
  /**
   * Searches the existing data first and updates feeds only on a miss. With no providers, the
   * callback is never called.
   */
  public fun findArticleForPublisherItemId(id: String,
                              callback: (NewsArticle?, NewsFeedClientConfiguration?) -> Unit) {

    val articleAndFeedConfig =
      newsArticleProvider.articleForPublisherItemId(id)

    if (articleAndFeedConfig != null) {
      callback.invoke(articleAndFeedConfig.first, articleAndFeedConfig.second)
    } else {
      updateFeeds(id, callback)
    }
  }
}
