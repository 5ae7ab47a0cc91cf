/*
 * Fetches an article's assets on a background executor and then, on the main-thread executor,
 * marks the article as having tried that asset type before calling the optional completion.
 * downloadAllAssets submits three passes over the articles, in this order: ASSETS, then
 * PHOTOS_REQUIRED_BY_HTML, then GALLERY_PHOTOS. Each fetch builds a fresh provider from the
 * factory.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.asset.NewsArticleAssetProvider
import java.util.concurrent.Executor

class NewsFeedAssetDownloader(
    private val assetProviderFactory: (NewsArticle, NewsArticleAssetType) -> NewsArticleAssetProvider,
    private var backgroundExecutor: Executor,
    private val mainThreadExecutor: Executor
) {
    /**
     * A null or empty array submits nothing.
     */
    fun downloadAllAssets(articles: Array<NewsArticle>?) {
        if(articles == null)
            return
        for (article in articles) {
            // Using separate loops submits every article's ASSETS task before any HTML photo task,
            // instead of grouping the tasks by article.
            fetchAssetsForArticle(article, NewsArticleAssetType.ASSETS, false)
        }
        for (article in articles) {
            fetchAssetsForArticle(article, NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML, false)
        }
        for (article in articles) {
            fetchAssetsForArticle(article, NewsArticleAssetType.GALLERY_PHOTOS, false)
        }
    }

    fun fetchAssetsForArticle(article: NewsArticle, assetType: NewsArticleAssetType, ignoreTriedToDownload: Boolean, completion: ((Boolean) -> Unit)? = null) {
        backgroundExecutor.execute {
            // An article without downloadable assets skips the provider, but it is still flagged
            // and reported as successful.
            if (article.hasDownloadableAssets()) {
                assetProviderFactory.invoke(article, assetType).fetchAssets(ignoreTriedToDownload) { success ->
                    mainThreadExecutor.execute {
                        // The flag is set before the completion runs, so the callback already sees
                        // the article marked as tried, whether or not the fetch succeeded.
                        updateArticle(article, assetType)
                        completion?.invoke(success)
                    }
                }
            } else {
                mainThreadExecutor.execute {
                    updateArticle(article, assetType)
                    completion?.invoke(true)
                }
            }
        }
    }

    /**
     * Only ASSETS and PHOTOS_REQUIRED_BY_HTML have flags, so GALLERY_PHOTOS changes nothing here.
     */
    private fun updateArticle(article: NewsArticle, assetType: NewsArticleAssetType) {
        when(assetType) {
            NewsArticleAssetType.ASSETS -> {
                article.assetsTriedToDownload = true
            }
            NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML -> {
                article.requiredImagesForHtmlTriedToDownload = true
            }
            else -> { }
        }
    }
}
