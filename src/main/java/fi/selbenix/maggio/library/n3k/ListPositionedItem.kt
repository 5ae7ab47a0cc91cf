/*
 * Wraps the three kinds of positioned items in one sealed type so a single list can hold them
 * together.
 */
package fi.selbenix.maggio.library.n3k

sealed class ListPositionedItem {
    data class Article(val positionedArticle: PositionedArticle) : ListPositionedItem()

    data class SectionTitle(val title: PositionedSectionTitle) : ListPositionedItem()

    data class BannerAd(val bannerAd: PositionedBannerAd) : ListPositionedItem()

    /**
     * The when covers all three subclasses, so adding a subclass requires a branch here.
     */
    val positionedItem: PositionedItem
        get() = when (this) {
            is Article -> positionedArticle.positionedItem
            is SectionTitle -> title.positionedItem
            is BannerAd -> bannerAd.positionedItem
        }

    /**
     * Null for section titles and banner ads.
     */
    val article: PositionedArticle?
        get() = if (this is Article) this.positionedArticle else null
}
