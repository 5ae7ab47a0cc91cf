/*
 * Contract for fetching one type of asset for an article and reporting success through a callback.
 */
package fi.selbenix.maggio.library.news

interface NewsArticleContentProvider {
    fun downloadAssetsForArticle(
        article: NewsArticle,
        assetType: NewsArticleAssetType,
        callback: (success: Boolean) -> Unit
    )
}
