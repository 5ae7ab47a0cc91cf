/*
 * Pairs a found news article with an optional tab configuration.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration

data class ArticleSearchResult(val article: NewsArticle, val tabConfig: TabConfiguration?)
