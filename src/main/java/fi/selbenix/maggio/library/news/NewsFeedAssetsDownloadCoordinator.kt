/*
 * Wraps NewsFeedAssetDownloader and offers its single-article fetch either as a Kovenant promise
 * or as a plain boolean callback.
 */
package fi.selbenix.maggio.library.news

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class NewsFeedAssetsDownloadCoordinator(private val newsFeedAssetDownloader: NewsFeedAssetDownloader) {

    /**
     * The promise settles on the downloader's main-thread executor. It resolves with Unit on
     * success, and a false result rejects it with a generic Exception that gives no cause.
     */
    fun downloadArticleAssets(article: NewsArticle, assetType: NewsArticleAssetType, ignoreTriedToDownload: Boolean): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        newsFeedAssetDownloader.fetchAssetsForArticle(article, assetType, ignoreTriedToDownload) { success ->
            if (success) {
                deferred.resolve(Unit)
            } else {
                deferred.reject(Exception("Asset download failed"))
            }
        }
        return deferred.promise
    }

    fun downloadAssetsForArticle(article: NewsArticle, assetType: NewsArticleAssetType, ignoreTriedToDownload: Boolean, completion: (Boolean) -> Unit) {
        newsFeedAssetDownloader.fetchAssetsForArticle(article, assetType, ignoreTriedToDownload, completion)
    }
}
