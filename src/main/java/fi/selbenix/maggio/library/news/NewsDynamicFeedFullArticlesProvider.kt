/*
 * Serves a dynamic feed's full articles straight from the feed provider's last successful update.
 * It has no sections and no tab ids, and every lookup re-reads that update, so results follow the
 * latest successful fetch.
 */
package fi.selbenix.maggio.library.news

import java.util.UUID

public class NewsDynamicFeedFullArticlesProvider (
    private val feedProvider: NewsFeedProvider
) : NewsFullArticlesProvider {

    override val sections : List<TocViewEntry> = listOf()

    /**
     * Copies the feed's article array into a new list, which is empty when no update has succeeded
     * yet or the feed has no articles.
     */
    override val articles: List<NewsArticle> get() {
        val feed = feedProvider.lastSuccessfulUpdate
        val articles = feed?.articles

        return articles?.toList() ?: listOf()
    }

    override fun articleForUuid(uuid: UUID): NewsArticle? {
        val articles = this.articles

        // Linear search that returns the first article with that uuid, or null when none matches.
        return articles.find { it.uuid() == uuid }
    }

    override fun articleContentProviderForArticle(articleUuid: UUID): NewsArticleContentProvider? {
        // Builds a new provider on every call and ignores articleUuid, but each one shares the
        // same feedProvider.
        return NewsFeedArticleContentProvider(feedProvider)
    }

    override fun tabIdForArticle(article: NewsArticle): String? {
        return null
    }

    override fun feedAssetDirForArticle(articleUuid: UUID): FeedAssetDir {
        return feedProvider.assetDir
    }

}
