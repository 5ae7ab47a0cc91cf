/*
 * Contract for a merged source of news articles and their table of contents, with lookups by uuid
 * for content, assets and the owning tab.
 */
package fi.selbenix.maggio.library.news

import java.util.UUID

interface NewsFullArticlesProvider {
    val articles: List<NewsArticle>
    val sections: List<TocViewEntry>
    fun articleContentProviderForArticle(articleUuid: UUID): NewsArticleContentProvider?
    fun tabIdForArticle(article: NewsArticle): String?
    fun feedAssetDirForArticle(articleUuid: UUID): FeedAssetDir?
    fun articleForUuid(uuid: UUID) : NewsArticle?
}
