/*
 * Serves a fixed list of remotely fetched articles, handing every article the same content
 * provider and asset directory, with no table-of-contents sections and no front tab.
 */
package fi.selbenix.maggio.library.news.remote

import fi.selbenix.maggio.library.news.FeedAssetDir
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleContentProvider
import fi.selbenix.maggio.library.news.NewsFullArticlesProvider
import fi.selbenix.maggio.library.news.TocViewEntry
import java.util.UUID

class NewsFullRemoteArticlesProvider(override val articles: List<NewsArticle>, private val contentProvider: NewsRemoteArticleContentProvider, private val feedAssetDir: FeedAssetDir): NewsFullArticlesProvider {

    override val sections: List<TocViewEntry> = listOf()

    override fun articleContentProviderForArticle(articleUuid: UUID): NewsArticleContentProvider {
        return contentProvider
    }

    override fun feedAssetDirForArticle(articleUuid: UUID): FeedAssetDir {
        return feedAssetDir
    }

    override fun articleForUuid(uuid: UUID): NewsArticle?{
        // Linear search by UUID; returns null when the article is absent and the first match if
        // UUIDs repeat.
        return articles.find { it.uuid() == uuid }
    }

    override fun tabIdForArticle(article: NewsArticle): String? {
        return null
    }

}
