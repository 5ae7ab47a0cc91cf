/*
 * Delegates article asset downloads to the feed provider's download coordinator, passing true as
 * its third argument. When no coordinator exists, it reports success at once.
 */
package fi.selbenix.maggio.library.news

public class NewsFeedArticleContentProvider (
    private val feedProvider: NewsFeedProvider
) : NewsArticleContentProvider {

    override public fun downloadAssetsForArticle(article: NewsArticle, assetType: NewsArticleAssetType, completion: (Boolean) -> Unit) {
        val assetsDownloadCoordinator = feedProvider.newsFeedAssetsDownloadCoordinator
        if (assetsDownloadCoordinator != null) {
            // The coordinator's result is forwarded unchanged to completion.
            assetsDownloadCoordinator.downloadAssetsForArticle(article, assetType, true) { success -> completion(success) }
        } else {
            completion(true)
        }
    }
}
