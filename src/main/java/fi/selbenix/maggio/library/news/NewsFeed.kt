/*
 * Models one decoded feed: Gson fills items and section from JSON, while url, contentHash and
 * contentFilePath stay mutable. Lazy views split items into articles, banner ads and visible
 * entries. Both articles and visibleItems stamp url onto each article and, recursively, onto its
 * children. Because the views are lazy, url must be set before they are first read, or the stamp
 * keeps the earlier value.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

public class NewsFeed(

    var url: String? = null,

    var contentHash: String? = null,

    @SerializedName("articles")
    val items: Array<NewsItem>? = null,

    @SerializedName("section")
    val section: NewsFeedSection? = null,

    var contentFilePath: String? = null

) {
    val articles: Array<NewsArticle>? by lazy {
        // Drops every item that is not a NewsArticle, such as banner ads.
        val items = items?.filterIsInstance(NewsArticle::class.java)?.toTypedArray()
        items?.forEach { injectUrlInArticle(it, url) }
        return@lazy items
    }

    val bannerAds: Array<NewsBannerAd>? by lazy {
        items?.filterIsInstance(NewsBannerAd::class.java)?.toTypedArray()
    }

    val visibleItems: Array<NewsItem>? by lazy {
        // Keeps banner ads and articles whose list style is not NONE, and drops all other item
        // kinds.
        val items = items
            ?.filter { info -> (info is NewsBannerAd) || (info is NewsArticle && info.listLayoutStyleType != NewsListCellLayoutStyle.NONE) }
            ?.toTypedArray()
        items?.forEach { if (it is NewsArticle) injectUrlInArticle(it, url) }
        return@lazy items
    }

    /**
     * Recurses through children so nested articles carry the same url, and a null url sets
     * sourceFeedUrl to null.
     */
    private fun injectUrlInArticle(article: NewsArticle, url: String?) {
        article.sourceFeedUrl = url
        article.children?.forEach { injectUrlInArticle(it, url) }
    }
}
