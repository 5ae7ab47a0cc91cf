/*
 * Holds an article's computed layout and whether it began a row.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedArticle(
    val articleItem: ArticleItem,
    val positionedItem: PositionedItem,
    val startsNewRow: Boolean,
) {
    val isInsideCarousel: Boolean
        get() = articleItem.articleInfo.isInsideCarousel
}
