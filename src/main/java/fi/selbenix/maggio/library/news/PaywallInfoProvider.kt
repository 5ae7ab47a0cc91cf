package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.paywall.ViewModel

interface PaywallInfoProvider {
    /**
     * The paywall state shown for the article: overlay files, meter strip texts.
     */
    fun paywallViewModel(article: NewsArticle): ViewModel
    fun requestMeteredAccessToArticle(article: NewsArticle)
}
