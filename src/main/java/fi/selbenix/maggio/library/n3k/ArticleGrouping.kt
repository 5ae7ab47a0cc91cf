/*
 * Kinds of grouping an article can have, including being ungrouped.
 */
package fi.selbenix.maggio.library.n3k

enum class ArticleGrouping {
    UNGROUPED,
    INSIDE_CAROUSEL,
    INSIDE_COLLECTION,
    INSIDE_SMALL_GROUP
}
