/*
 * Groups news items under a titled section; articles is filtered from items once, on first access,
 * keeping their order.
 */
package fi.selbenix.maggio.library.news.model

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem

class NewsItemSection(val title: String, val items: List<NewsItem>) {
    val articles: Array<NewsArticle> by lazy { items.filterIsInstance<NewsArticle>().toTypedArray() }
}
