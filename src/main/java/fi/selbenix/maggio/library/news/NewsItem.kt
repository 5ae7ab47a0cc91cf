package fi.selbenix.maggio.library.news

/**
 * Sealed so a feed item is always one of the types declared in this module.
 */
sealed interface NewsItem {
    enum class NewsItemType {
        ARTICLE,
        AD
    }

    val itemType: NewsItemType
}
