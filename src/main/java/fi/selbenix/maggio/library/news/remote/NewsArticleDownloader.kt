/*
 * Fetches one news article by id: the id is URL-encoded, resolved against the base URL, downloaded
 * into memory, and parsed from UTF-8 JSON on a background task, all reported through one promise.
 */
package fi.selbenix.maggio.library.news.remote

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsFeedParser
import fi.selbenix.maggio.library.util.PromiseDownloader
import java.net.URL
import java.net.URLEncoder
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then
import nl.komponents.kovenant.functional.bind

class NewsArticleDownloader(private val baseUrl: URL, private val promiseDownloader: PromiseDownloader) {

    /**
     * Null bytes yield a failed promise rather than a parse attempt.
     */
    private fun parseArticle(bs: ByteArray?): Promise<NewsArticle, Exception>{
        bs?.let{
            val jsonString = String(it, Charsets.UTF_8)
            return task {  NewsFeedParser.singleArticleGson().fromJson(jsonString, NewsArticle::class.java)  }
        } ?: run{
            return Promise.ofFail(Exception("No article data downloaded"))
        }

    }

    fun downloadArticle(articleId: String): Promise<NewsArticle, Exception>{
        val deferred = deferred<NewsArticle, Exception>()
        try {
             val safeEncodedUrl = URLEncoder.encode(articleId, "utf-8")
                // With a base path ending in "/articles/", id abc resolves to "/articles/abc";
                // without the trailing slash the base's last segment is replaced instead.
                val url = baseUrl.toURI().resolve(safeEncodedUrl).toURL()
                val urlDownload = promiseDownloader.urlDownloadFactory.downloadToMemory(url)

                promiseDownloader.queue(urlDownload, true) bind {
                    parseArticle(it.downloadedBytes)
                } then {
                    deferred.resolve(it)
                } fail {
                    deferred.reject(it)
                }

        } catch (e: Exception){
            // Encoding or URL-building errors reject the promise instead of throwing to the
            // caller.
            deferred.reject(e)
        }

        return deferred.promise
    }

}
