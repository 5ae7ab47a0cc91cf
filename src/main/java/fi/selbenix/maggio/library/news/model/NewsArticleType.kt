/*
 * Distinguishes normal news articles from feature articles.
 */
package fi.selbenix.maggio.library.news.model

enum class NewsArticleType {
    NORMAL, FEATURE
}
