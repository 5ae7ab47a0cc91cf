/*
 * Pairs an article's grouping and position info with its display item.
 */
package fi.selbenix.maggio.library.n3k

import java.util.UUID

data class ArticleItem(val articleInfo: ArticleInfo, val displayItem: DisplayItem) {

    val articleId: UUID
        get() = articleInfo.article.uuid()
}
