/*
 * Declares how the server's full-article fetching is exposed to other code.
 */
package fi.selbenix.maggio.library.news

interface NewsArticleHttpServerFullArticleProvider {
    fun getFullArticle(article: NewsArticle): NewsArticle
}
