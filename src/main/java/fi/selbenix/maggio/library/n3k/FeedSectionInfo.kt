/*
 * Exposes a possibly null feed section to evaluation as "name" and "backgroundColor"; the color
 * variants are computed once at construction, and other names give null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsFeedSection

class FeedSectionInfo(
    private val feedSection: NewsFeedSection?
) : EvaluationNamespace {
    private val colorVariants = DisplayColorVariants.fromColorGroup(feedSection?.backgroundColor)

    override fun get(name: String): Any? = when (name) {
        "name" -> feedSection?.name
        "backgroundColor" -> colorVariants
        else -> null
    }
}
