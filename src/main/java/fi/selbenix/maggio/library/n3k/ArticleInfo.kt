package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsArticle

/**
 * Position of one article in the feed, its logical group and its column, readable by expressions
 * through get.
 */
data class ArticleInfo(
    val article: NewsArticle,
    val groupIndex: Int,
    /**
     * The number of articles logically grouped together with this one. 1 means this isn't
     * logically grouped with other articles.
     */
    val groupSize: Int,
    val indexInFeed: Int,
    /**
     * The index of this article among the articles logically grouped together with this one. Zero
     * means this is first among them.
     */
    val indexInGroup: Int,
    /**
     * Whether this article is the first among the ones logically grouped.
     */
    val isFirstInGroup: Boolean,
    /**
     * Whether this article is the last among the ones logically grouped.
     */
    val isLastInGroup: Boolean,
    val grouping: ArticleGrouping,
    /**
     * The column that this article is in. Numbering is zero-based.
     */
    val columnIndex: Int
) : EvaluationNamespace {

    /**
     * Exposes fields to expressions by name; unknown names give null rather than throwing. The
     * article is wrapped, and grouping has no key, so expressions cannot read it directly.
     */
    override operator fun get(name: String): Any? =
        when (name) {
            "article" -> EvaluationNamespaceArticleWrapper(article)
            "groupIndex" -> groupIndex
            "groupSize" -> groupSize
            "indexInFeed" -> indexInFeed
            "indexInGroup" -> indexInGroup
            "isFirstInGroup" -> isFirstInGroup
            "isLastInGroup" -> isLastInGroup
            "columnIndex" -> columnIndex
            else -> null
        }

    val isInsideCollection get() = grouping == ArticleGrouping.INSIDE_COLLECTION

    val isInsideCarousel get() = grouping == ArticleGrouping.INSIDE_CAROUSEL

    val isInsideSmallGroup get() = grouping == ArticleGrouping.INSIDE_SMALL_GROUP
}
