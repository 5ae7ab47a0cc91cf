package fi.selbenix.maggio.library.news

/**
 * Formats the date line shown for an article; null when the article has no date to show.
 */
interface NewsArticleDateFormatting {
    /**
     * Null, not an empty string, stands for an article with no date.
     */
    fun formatDate(article: NewsArticle): String?
}
