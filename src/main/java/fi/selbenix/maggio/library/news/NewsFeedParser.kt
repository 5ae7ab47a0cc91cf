/*
 * Turns a news feed JSON string into a NewsFeed and attaches each article's raw JSON map to the
 * typed article. The string is parsed twice. A plain Gson reads it into generic article maps,
 * which are stripped of heavy fields and indexed by "id". The configured Gson reads it into typed
 * items. prepareArticles then walks typed articles and raw maps together, one level of children at
 * a time. The feed's contentHash is the hex MD5 of the whole input, so identical input gives an
 * identical hash.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.ColorGroupDeserializer
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.security.MessageDigest
import java.util.Date

public object NewsFeedParser {
    /**
     * The adapters cover item arrays, items, dates, photos, HTML content read as ByteArray, asset
     * lists and colour groups.
     */
    private val gson: Gson = GsonBuilder().registerTypeAdapter(Array<NewsItem>::class.java, NewsItemTypeArrayDeserializer())
        .registerTypeAdapter(NewsItem::class.java, NewsItemTypeDeserializer())
        .registerTypeAdapter(Date::class.java, DateTypeDeserializer())
        .registerTypeAdapter(NewsPhoto::class.java, NewsPhotoParser())
        .registerTypeAdapter(ByteArray::class.java, NewsArticleContentHtmlDeserializer())
        .registerTypeAdapter(
            com.google.gson.reflect.TypeToken.getParameterized(
                List::class.java,
                NewsAsset::class.java
            ).type,
            NewsAssetListDeserializer())
        .registerTypeAdapter(ColorGroup::class.java, ColorGroupDeserializer())
        .create()

    private fun getRawValuesFromArticles(map: MutableMap<String, Map<String, Any>>, articles: List<Map<String, Any>>) {
        if (articles.isEmpty()) {
            return
        }

        // Maps whose "id" is not a String are dropped, and for a duplicate id the later article
        // replaces the earlier.
        map.putAll(articles.mapNotNull { article ->
            (article["id"] as? String)?.let { it to article }
        }.toMap())
    }

    /**
     * Kotlin's toByteArray encodes as UTF-8, so the hash does not depend on the platform charset.
     */
    private fun md5(str: String): ByteArray = MessageDigest.getInstance("MD5").digest(str.toByteArray())

    /**
     * Each byte becomes two lowercase hex digits, so a 16-byte digest gives 32 characters.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it) }

    private fun parseRawArticleList(jsonString: String): List<Map<String, Any>> {
        // A plain Gson with no custom adapters leaves articles as generic maps. A document without
        // "articles" throws.
        val gson = Gson()
        val type = object : TypeToken<ArticlesDocument>() {}.type

        val document: ArticlesDocument = gson.fromJson<ArticlesDocument>(jsonString, type)
        val articles = document.articles ?: throw Exception("Raw articles not found")

        removeHeavyFieldsFromArticles(articles)
        return articles
    }

    // Large fields are not kept in the raw values of the articles
    private fun removeHeavyFieldsFromArticles(articles: List<MutableMap<String, Any>>?) {
        if (articles == null) {
            return
        }
        for (article in articles) {
            article.remove("content_html_document")
            article.remove("photos")
            article.remove("assets")
            // Recurses into "children" so nested articles are stripped too.
            removeHeavyFieldsFromArticles(article["children"] as? List<MutableMap<String, Any>>)
        }
    }

    private fun prepareArticles(articles: List<NewsArticle>?, rawDataDictionary: Map<String, Map<String, Any>>) {
        if (articles == null) {
            return
        }
        for (article in articles) {
            // Ids are looked up only in this level's map, so children get their own map built from
            // their parent's raw "children" list.
            article.rawValues = rawDataDictionary[article.id]
            if (article.externalBrowserUrl != null) {
                // Articles opened in an external browser lose their HTML content and external
                // content URL.
                article.clearContentHTMLDocument()
                article.contentExternalUrl = null
            }
            val rawValues = rawDataDictionary[article.id]
            val childArticleRawValues = rawValues?.get("children") as? List<Map<String, Any>> ?: emptyList()
            var rawDataForChildren = mutableMapOf<String, Map<String, Any>>()
            getRawValuesFromArticles(rawDataForChildren, childArticleRawValues)
            prepareArticles(article.children, rawDataForChildren)
        }
    }

    /**
     * The hash is built the same way parseNewsFeed builds it, here from empty text.
     */
    public fun emptyFeed(): NewsFeed = NewsFeed("", md5("").toHex(), emptyArray())

    public fun parseNewsFeed(jsonString: String?): NewsFeed {
        if (jsonString == null) {
            throw Exception("Null JSON")
        }
        val rawArticles = parseRawArticleList(jsonString)
        var rawDataForTopLevelArticles = mutableMapOf<String, Map<String, Any>>()
        getRawValuesFromArticles(rawDataForTopLevelArticles, rawArticles)
        val newsFeed = gson.fromJson(jsonString, NewsFeed::class.java)
        // Only NewsArticle items receive raw values; other item kinds are left as they are.
        val articles = newsFeed.items?.filterIsInstance<NewsArticle>() ?: emptyList()
        prepareArticles(articles, rawDataForTopLevelArticles)
        newsFeed.contentHash = md5(jsonString).toHex()
        return newsFeed
    }

    /**
     * Builds a new instance on each call, without the item and colour group adapters.
     */
    public fun singleArticleGson(): Gson =
        GsonBuilder().registerTypeAdapter(Date::class.java, DateTypeDeserializer())
            .registerTypeAdapter(NewsPhoto::class.java, NewsPhotoParser())
            .registerTypeAdapter(ByteArray::class.java, NewsArticleContentHtmlDeserializer())
            .registerTypeAdapter(
                com.google.gson.reflect.TypeToken.getParameterized(
                        List::class.java,
                        NewsAsset::class.java
                    ).type,
                    NewsAssetListDeserializer()
            )
        .create()
}
