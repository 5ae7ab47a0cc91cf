/*
 * Wraps article, title and banner-ad items in one sealed type, so callers can read the display
 * item and grouping flags without branching on the kind.
 */
package fi.selbenix.maggio.library.n3k

sealed class SizedItem {
    data class Article(val item: ArticleItem) : SizedItem()
    data class Title(val item: TitleItem) : SizedItem()
    data class BannerAd(val item: BannerAdItem) : SizedItem()

    val displayItem: DisplayItem
        get() = when (this) {
            is Article -> item.displayItem
            is Title -> item.displayItem
            is BannerAd -> item.displayItem
        }

    /**
     * Only articles can continue a group; titles and banner ads always start one.
     */
    val isFirstInGroup: Boolean
        get() = when (this) {
            is Article -> item.articleInfo.isFirstInGroup
            is Title, is BannerAd -> true
        }

    val article: ArticleItem?
        get() = (this as? Article)?.item

    val isInsideCarousel: Boolean
        get() = (this as? Article)?.item?.articleInfo?.isInsideCarousel ?: false
}
