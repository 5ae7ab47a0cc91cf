/*
 * Builds a parent-child tree among news articles and removes top-level entries already placed as
 * children. collectChildren matches each article's parent field against other articles' publisher
 * ids and mutates the parents with appendChild, skipping any link that would form a cycle.
 * removeTopLevelDuplicatesOfChildItems reads those children, so it only removes anything once
 * children have been attached.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem

fun collectChildren(items: List<NewsItem>): List<NewsItem> {
    val articles = items.mapNotNull { it as? NewsArticle }
    // associateBy keeps the last article for a repeated publisher id.
    val articlesByPublisherId: Map<String, NewsArticle> =
        articles.associateBy { it.publisherId }
    for (item in items) {
        val article = item as? NewsArticle ?: continue
        val parent = article.parent?.let { articlesByPublisherId[it] } ?: continue

        // True when the parent's id is the article itself or one of its descendants, so appending
        // would create a loop.
        if (containsChild(article, parent.publisherId)) {
            Log.warn("Circular parent-child relationship between ${article.publisherId} and ${article.parent}, breaking it")
            continue
        }

        // Equality check keeps repeated runs from appending the same child twice.
        if (parent.children?.firstOrNull { it == article } == null) {
            parent.appendChild(article)
        }
    }
    // The same list is returned; the effect is the mutation of parent articles.
    return items
}

fun containsChild(article: NewsArticle, publishedId: String): Boolean {
    if (article.publisherId == publishedId) {
        return true
    }
    for (child in article.children.orEmpty()) {
        if (containsChild(child, publishedId)) {
            return true
        }
    }
    return false
}

fun removeTopLevelDuplicatesOfChildItems(items: List<NewsItem>): List<NewsItem> {
    // Every descendant of every item, at any depth.
    val topLevelArticles = items.flatMap { childrenOfTopLevelItem(it) }
    val topLevelArticlesUuid = topLevelArticles.map { it.uuid() }.toSet()

    return items.filter { item ->
        val newsArticle = item as? NewsArticle ?: return@filter true
        // Non-article items are always kept.
        newsArticle.uuid() !in topLevelArticlesUuid
    }
}

private fun descendantsOf(item: NewsItem): List<NewsArticle> {
    val article = item as? NewsArticle ?: return emptyList()
    val articleChildren = article.children ?: return emptyList()
    return articleChildren + articleChildren.flatMap { descendantsOf(it) }
}

private fun childrenOfTopLevelItem(item: NewsItem): List<NewsArticle> {
    val article = item as? NewsArticle ?: return emptyList()
    val articleChildren = article.children ?: emptyList()
    val allOfTheirChildren = articleChildren.flatMap { descendantsOf(it) }
    return articleChildren + allOfTheirChildren
}
