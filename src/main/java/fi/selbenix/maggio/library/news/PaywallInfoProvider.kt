package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.paywall.ViewModel

internal interface PaywallInfoProvider {
    /**
     * A null result means no view model is available for the article.
     */
    fun paywallViewModel(article: NewsArticle): ViewModel?
    fun requestMeteredAccessToArticle(article: NewsArticle)
}
