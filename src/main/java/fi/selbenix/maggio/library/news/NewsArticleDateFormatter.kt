/*
 * Formats an article's date line: the publish date alone or, when the article was updated, a
 * localized string holding both dates.
 */
package fi.selbenix.maggio.library.news

import fi.joroistenlehti.R
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder

public class NewsArticleDateFormatter(
    val dateFormatter: DateFormatter,
) : NewsArticleDateFormatting {

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    override fun formatDate(article: NewsArticle): String? {
        val publishDate = dateFormatter.getFormattedDate(article.date)
        val updateDate = dateFormatter.getFormattedDate(article.updatedDate)
        // The dates are compared as formatted strings, so an update that formats to the same text
        // shows only the publish date. A null publish date gives null.
        if (publishDate != null && updateDate != null && publishDate != updateDate) {
            return localeContext.getString(R.string.ui_article_news_updated_data_placeholder, publishDate, updateDate)
        }
        return publishDate
    }
}
