package fi.selbenix.maggio.library.news

/**
 * A feed item: an article or a banner ad (news.banner).
 */
interface NewsItem {
    enum class NewsItemType {
        ARTICLE,
        AD
    }

    val itemType: NewsItemType
}
