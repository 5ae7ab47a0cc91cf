/*
 * Adapts SavedArticlesService to a one-argument function that toggles the saved state of the given
 * article id.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService

internal class MaggioStandaloneAppSavedArticleToggler(private val savedArticlesService: SavedArticlesService) : (String) -> Unit {
    override fun invoke(articleId: String) {
        savedArticlesService.toggleArticle(articleId)
    }
}
