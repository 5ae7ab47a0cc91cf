/*
 * Keeps the latest feed and its ETag in memory and persists them as two files. One is a JSON map
 * at cacheFilePath holding the raw response and ETag. The other sits beside it and holds the
 * transformed content. save updates memory and writes both files on the caller's thread. load
 * reads the JSON on fsExecutor, re-runs the transformer on the raw response, re-parses the feed,
 * rewrites the transformed file and then posts completion to callbackExecutor. Both paths point
 * the feed's contentFilePath at the transformed file.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File
import java.util.concurrent.Executor

class NewsFeedCache(private val feedUrl: String,
                    private val cacheFilePath: String,
                    private val fsExecutor: Executor,
                    private val feedTransformer: FeedTransformer?,
                    private val feedId: String?) {

    /**
     * The path is the cache path with a suffix, for example "/c/feed" becomes
     * "/c/feed-transformed", so both files share one directory.
     */
    private fun transformedFilePath(): String {
        return "${cacheFilePath}-transformed"
    }


    // State
    var cachedFeed: NewsFeed? = null
    var cachedResponseEtag: String? = null

    private val RESPONSE_KEY = "response_key"
    private val ETAG_KEY = "etag_key"


    /**
     * Memory is updated before the writes, and write failures are only logged, so the in-memory
     * state and the disk can differ afterwards.
     */
    fun save(feed: NewsFeed, responseString: String, transformedString: String, cachedResponseEtag: String?) {
        feed.url = feedUrl
        this.cachedFeed = feed
        this.cachedResponseEtag = cachedResponseEtag
        val transformedFile = File(transformedFilePath())
        feed.contentFilePath = transformedFile.absolutePath
        val writeContent = Gson().toJson(mapOf(RESPONSE_KEY to responseString, ETAG_KEY to this.cachedResponseEtag), HashMap::class.java)
        val cacheFile = File(cacheFilePath)
        // This creates the shared parent directory, which the transformed file also relies on.
        cacheFile.parentFile?.mkdirs()
        val saveResult = Helpers.saveStringToDisk(cacheFile, writeContent)
        if (!saveResult) {
            Log.debug("Error saving feed cache file")
        }
        val saveTransformedResult = Helpers.saveStringToDisk(transformedFile, transformedString)
        if (!saveTransformedResult) {
            Log.debug("Error saving feed transformed file")
        }
    }

    /**
     * completion is posted whether the file is missing, unreadable or loaded, so callers must
     * inspect cachedFeed themselves.
     */
    fun load(callbackExecutor: Executor, completion: () -> Unit) {
        fsExecutor.execute {
            val cachedContents = Helpers.loadStringFromDisk(File(cacheFilePath))
            if (cachedContents != null) {
                try {
                    val cachedContentsMap = Gson().fromJson(cachedContents, HashMap::class.java) as HashMap<String, Any?>
                    // The ETag is assigned before parsing. If a later step throws, it keeps the
                    // file's value while cachedFeed keeps its old one.
                    cachedResponseEtag = cachedContentsMap.get(ETAG_KEY) as String?
                    val rawResponse = cachedContentsMap.get(RESPONSE_KEY) as String?
                    val response = if (rawResponse != null) {
                        // Falls back to the raw response when there is no transformer or the
                        // transform yields null.
                        feedTransformer?.transform(rawResponse, feedId) ?: rawResponse
                    } else {
                        rawResponse
                    }
                    cachedFeed = NewsFeedParser.parseNewsFeed(response)


                    val transformedFile = File(transformedFilePath())
                    // The transformed file is regenerated from the raw response on each load
                    // instead of being read back.
                    if (response != null && !Helpers.saveStringToDisk(transformedFile, response)) {
                        Log.debug("Error saving feed transformed file")
                    }
                    cachedFeed?.contentFilePath = transformedFile.absolutePath
                    cachedFeed?.url = feedUrl
                } catch (e: Exception) {
                    // Malformed JSON, failed casts and parser errors are logged and swallowed.
                    Log.warn(e.toString())
                }
            }
            callbackExecutor.execute {
                completion()
            }
        }
    }
}
