/*
 * Contract for any object that can supply its underlying NewsArticle.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.news.NewsArticle

interface NewsAccessControlledArticle {
    fun getArticle(): NewsArticle
}
