/*
 * Adapts the shared assets download coordinator to the article content provider interface,
 * forwarding each request with a fixed true flag and passing the coordinator's ready result
 * straight to the caller.
 */
package fi.selbenix.maggio.library.news.remote

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleAssetType
import fi.selbenix.maggio.library.news.NewsArticleContentProvider
import fi.selbenix.maggio.library.news.NewsFeedAssetsDownloadCoordinator

class NewsRemoteArticleContentProvider(private val assetsDownloadCoordinator: NewsFeedAssetsDownloadCoordinator): NewsArticleContentProvider{

    override fun downloadAssetsForArticle(article: NewsArticle, assetType: NewsArticleAssetType, completion: (ready: Boolean) -> Unit) {
        assetsDownloadCoordinator.downloadAssetsForArticle(article, assetType, true ) { ready ->
            completion(ready)
        }
    }
}
