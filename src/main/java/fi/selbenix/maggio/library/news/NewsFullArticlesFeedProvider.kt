/*
 * Merges the last successfully fetched feed of each tab that has a news feed configuration into
 * one article list and a table of contents. The constructor resolves feed URLs in tab order and
 * stores each provider's last successful feed in currentFeeds, and every later lookup reads only
 * that stored data. The articles and sections lazies are computed once, on first access. Reading
 * articles also fills allArticles and stamps each article with its tab's access config.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.layouts.createDefaultSectionsFromItems
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig
import java.util.UUID

class NewsFullArticlesFeedProvider(
    val activeTabs: Array<TabConfiguration>,
    private val deduplicateArticles:Boolean = false,
    private val excludeArticlePolicy: (NewsArticle) -> Boolean = { false }
): NewsFullArticlesProvider {
    // Set only as a side effect of reading articles, and stays null until then. It holds every
    // article before exclusion and deduplication.
    var allArticles: List<NewsArticle>? = null
    var activeFeedUrls : List<String> = emptyList()
        private set
    // Keyed by feed URL. It holds only URLs whose provider had a last successful update at
    // construction time, so it can have fewer entries than activeFeedUrls.
    private val currentFeeds: MutableMap<String, NewsFeed> = HashMap()
    // Maps a feed URL to its tab. If two tabs share a URL, the later tab wins here, while the URL
    // is listed twice in activeFeedUrls.
    private val tabConfigurationsLookup: MutableMap<String, TabConfiguration> = HashMap()
    //-1 == inital value, have we checked yet?
    var numFeedsWithoutLastFeedUpdate: Int = -1

    init {
        // Tabs without a newsFeedConfig are skipped, and the remaining tabs keep their order.
        activeFeedUrls = activeTabs.mapNotNull { tab -> 
            tab.newsFeedConfig?.let {
                tabConfigurationsLookup[it.url] = tab
                it.url
            }
        }

        for (url in activeFeedUrls) {
            val tabConfig = tabConfigurationsLookup[url]

            val newsFeedMergeConfiguration = tabConfig?.newsFeedConfig?.mergeConfig
                    
            // A missing factory, provider or last update all reach the run block, so the feed is
            // left out of currentFeeds and counted instead. With two of three feeds missing, the
            // counter goes from -1 to 0 to 1, then to 2. It stays -1 if every feed is present.
            NewsFeedProviderFactoryHolder.factory
                ?.getNewsFeedProvider(url, newsFeedMergeConfiguration)
                ?.lastSuccessfulUpdate
                ?.let { newsFeed -> currentFeeds[url] = newsFeed }
                ?: run {
                    if (numFeedsWithoutLastFeedUpdate == -1) {
                        numFeedsWithoutLastFeedUpdate = 0
                    }
                    numFeedsWithoutLastFeedUpdate += 1
                }
        }
    }

    // Folds the feeds in tab order, so articles from an earlier tab come first. URLs missing from
    // currentFeeds contribute nothing.
    override val articles: List<NewsArticle> by lazy {

        val articles = activeFeedUrls.fold(mutableListOf<NewsArticle>()) { sum, element -> 
            val tabConfig = tabConfigurationsLookup[element]
            val feed = currentFeeds[element]

            val fullArticleAccess = tabConfig?.newsFeedConfig?.freeFullArticleAccess ?: false
            val accessEntitlementsList = tabConfig?.newsFeedConfig?.accessEntitlementsList
            // This mutates the shared NewsArticle instances, so the config is also seen through
            // articleForUuid. A tab without a config gives no free access and null entitlements.
            injectNewsFeedAccessConfig(feed?.articles ?: emptyArray(), NewsFeedAccessConfig(fullArticleAccess, accessEntitlementsList))
            sum.addAll(feed?.articles?.toList() ?: emptyList())
            sum
        }

        allArticles = articles

        // Exclusion runs before deduplication, so an excluded article does not use up its id, and
        // a later kept copy with that id survives.
        val filteresArticles = articles.filterNot(excludeArticlePolicy).toMutableList()
        
        return@lazy if (deduplicateArticles) {
            //keep only the first article with each id
            val uniqueArticles = HashSet<Any>()

            // HashSet.add returns false for an id already seen, which drops that article. For
            // example, ids a, b, a keep the first a and b.
            filteresArticles.filter { article ->
                uniqueArticles.add(article.id)
            }.toMutableList()
        } else {
            filteresArticles
        }
    }

    // Produces a level-0 entry for each tab with visible articles and a level-1 entry for each
    // titled section. Each entry carries a 1-based start index into the concatenated,
    // exclusion-filtered articles of all feeds.
    override val sections: List<TocViewEntry> by lazy {
        var sections = mutableListOf<TocViewEntry>()
        var sectionStartIdx = 0

        //To make sure that order of tabs is taken into account
        for (url in activeFeedUrls) {
            currentFeeds[url]?.articles?.asList()?.filterNot(excludeArticlePolicy)?.let { feedArticles ->
                // Create sections (titled groups of articles with same layout) from this list of articles.
                val sectionsFromItems = createDefaultSectionsFromItems(feedArticles) ?: emptyList()
                if (feedArticles.isNotEmpty()) {
                    val tabConfig = tabConfigurationsLookup[url]
                    // Example: a first tab whose sections hold 3 and 2 articles gets index 1, and
                    // the next tab gets 6, because sectionStartIdx advances by section sizes.
                    sections.add(TocViewEntry(tabConfig?.name ?: "", 0, sectionStartIdx + 1))

                    sectionsFromItems.forEach { section ->
                        //Add section title (if found)
                        if (section.title.isNotEmpty()) {
                            sections.add(TocViewEntry(section.title, 1, sectionStartIdx + 1))
                        }

                        sectionStartIdx += section.articles.size
                    }
                } else {
                    sectionStartIdx += feedArticles.size
                }

            }
        }

        sections
    }

    private fun injectNewsFeedAccessConfig(articles: Array<NewsArticle>, accessConfig: NewsFeedAccessConfig) {
        articles.forEach { article ->
            article.newsFeedAccessConfig = accessConfig
        }
    }

    override fun articleContentProviderForArticle(articleUuid: UUID): NewsArticleContentProvider? =
        feedProviderForArticle(articleUuid)?.let { NewsFeedArticleContentProvider(it) }

    // Searches feeds in tab order and returns the first article with a matching publisherId,
    // paired with its tab's client configuration. A feed whose tab has no configuration yields
    // null for that URL, and the search moves on.
    fun articleForPublisherItemId(id: String): Pair<NewsArticle, NewsFeedClientConfiguration>? {
        return activeFeedUrls.firstNotNullOfOrNull { url ->
            val feed = currentFeeds[url] ?: return@firstNotNullOfOrNull null
            feed.articles?.firstOrNull { it.publisherId == id }?.let { article ->
                val tabConfig = tabConfigurationsLookup[url] ?: return@firstNotNullOfOrNull null
                val clientConfig = tabConfig.newsFeedConfig ?: return@firstNotNullOfOrNull null
                article to clientConfig
            }
        }
    }

    // Prefers the article's own sourceFeedUrl. Otherwise it scans currentFeeds, which throws
    // IllegalStateException when the uuid is in no feed.
    override fun tabIdForArticle(article: NewsArticle): String? =
        (article.sourceFeedUrl ?: feedUrlForArticle(article.uuid()))?.let { sourceFeedUrl -> tabConfigurationsLookup[sourceFeedUrl]?.identifier }

    override fun feedAssetDirForArticle(articleUuid: UUID): FeedAssetDir? =
        feedProviderForArticle(articleUuid)?.assetDir

    // Walks currentFeeds in HashMap order, not tab order. It returns null at once if no provider
    // can be obtained for a feed checked before the one holding the article.
    private fun feedProviderForArticle(uuid: UUID): NewsFeedProvider? {
        currentFeeds.keys.forEach { feedUrl ->
            val tabConfig = tabConfigurationsLookup[feedUrl]
            val newsFeedMergeConfiguration = tabConfig?.newsFeedConfig?.mergeConfig

            val feedProvider = NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(feedUrl, newsFeedMergeConfiguration) ?: return null
            val feed = currentFeeds[feedUrl]
            
            feed?.articles?.find { uuid == it.uuid() }?.let {
                return feedProvider
            }
        }

        return null
    }

    private fun feedForArticle(uuid: UUID): NewsFeed {
        val feedUrl = feedUrlForArticle(uuid)
        return currentFeeds[feedUrl]?:throw IllegalStateException("article not found")
    }

    // Scans in HashMap order, so for a uuid present in two feeds, the URL returned is not tied to
    // tab order.
    private fun feedUrlForArticle(uuid: UUID): String {
        currentFeeds.keys.forEach { url ->
            val feed = currentFeeds[url]
            if (feed?.articles?.find { uuid == it.uuid() } != null) {
                return url
            }
        }

        throw IllegalStateException("article not found")
    }
    
    override fun articleForUuid(uuid: UUID): NewsArticle? =
        firstArticleMatching { it.uuid() == uuid }

    // Unlike the URL lookups, this walks feeds in tab order and ignores excludeArticlePolicy.
    private fun firstArticleMatching(function: (NewsArticle) -> Boolean): NewsArticle? {
         for (activeUrl in activeFeedUrls) {
             currentFeeds[activeUrl]?.let { feed ->
                 feed.articles?.let {
                     for (article in it) {
                         if (function(article)) {
                             return article
                         }
                     }
                 }
             }

         }
        return null
    }

    // Counts feeds that had a last successful update at construction, not tabs.
    val numTotalFeeds: Int
        get() = currentFeeds.size
}
