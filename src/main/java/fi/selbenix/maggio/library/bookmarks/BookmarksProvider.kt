/*
 * Keeps the user's bookmark list in sync with a remote endpoint, caches it in SharedPreferences,
 * and overlays edits that are still in flight. Adds and removes go out as POST and DELETE requests
 * through the download queue. While any is pending, editRequestsCount stays above zero, the
 * pending bookmarks are merged into reads, and loads do not replace the cache. A successful edit
 * calls refresh, which reloads the list with an ETag once no edits remain. A request answered with
 * 403 asks the token refresher for a new token and repeats itself if that succeeds.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import java.net.URL
import java.nio.charset.Charset

class BookmarksProvider(
    private val url: URL,
    private val downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences,
    private val userProfile: UserProfile,
    internal val authorizationTokenRefresher: AuthorizationTokenRefresher) : BookmarksGateway
{
    // Gson shape of the GET response; only the bookmarks array is read.
    data class BookmarksResponse(@SerializedName("bookmarks") val bookmarks: List<Bookmark>)

    // Last list parsed from the server or restored from preferences; null until either has
    // happened.
    private var _lastBookmarks: List<Bookmark>? = null
    /** Caller may NOT modify the bookmark objects inside this list, as they are used in internal logic */
    fun getLastBookmarks(): List<Bookmark>? {
        // With no edits in flight the cached list itself is returned, so callers share that
        // instance.
        return if (bookmarksBeingAdded.isEmpty() && bookmarksBeingRemoved.isEmpty()) {
            _lastBookmarks
        } else {
            // Example: pending add A, cached [B, C] and pending removal C give [A, B]. Pending
            // adds come first, and removals are matched through Bookmark's equals.
            ArrayList<Bookmark>().apply {
                addAll(bookmarksBeingAdded)
                _lastBookmarks?.let { lastBookmarks ->
                    lastBookmarks.forEach { persistedBookmark ->
                        if (!bookmarksBeingRemoved.contains(persistedBookmark)) {
                            add(persistedBookmark)
                        }
                    }
                }
            }
        }
    }

    override fun isPageBookmarked(pageNumber: Int, issueUuid: String): Boolean {
        // A null list counts as not bookmarked; the check sees pending adds and skips pending
        // removals.
        return getLastBookmarks()?.any { it.issueUuid == issueUuid && it.pageNumber == pageNumber } == true
    }

    // ETag of the last parsed list, sent back as If-None-Match so the server can answer without a
    // body.
    private var eTag: String? = null
    // Number of add and remove requests queued but not yet completed; each listener decrements it
    // before branching on the result.
    internal var editRequestsCount: Int = 0
    internal var bookmarksBeingAdded: MutableList<Bookmark> = ArrayList()
    internal var bookmarksBeingRemoved: MutableList<Bookmark> = ArrayList()

    init {
        // Restores the saved list so reads return it before the first network load completes.
        loadPersistedBookmarks()
    }
    private fun createDownload(): URLDownload
    {
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)

        // Without an authorization value the error is only logged, and the request still goes out
        // without the header.
        userProfile.authorization?.let {
            download.setRequestHeader("Authorization", it)
        } ?: run {
            Log.error("Authorization token is needed to access bookmarks endpoint")
        }

        return download
    }

    private fun loadPersistedBookmarks()
    {
        val gson: Gson = Gson()
        val type = object : TypeToken<List<Bookmark?>?>() {}.type
        val json: String? = preferences.getString("saved_bookmarks", null)
        // Gson returns null for a null string, so on first run the cache stays null.
        _lastBookmarks = gson.fromJson(json, type)
    }

    private fun persistBookmarks()
    {
        val gson: Gson = Gson()
        // apply() writes asynchronously; a null cache is stored as the JSON literal null.
        preferences.edit().putString("saved_bookmarks", gson.toJson(_lastBookmarks)).apply()
    }

    override fun addBookmark(pageNumber: Int, title: String, issueUuid: String, completion: BookmarksGateway.BookmarksGatewayCallback) {
        val download = createDownload()
        download.requestMethod = URLDownload.RequestMethod.POST
        download.setContentType("application/json")

        val gson = Gson()
        val jsonStringBody: String = gson.toJson(hashMapOf(
            "description" to title,
            "issue_uuid" to issueUuid,
            "page_number" to pageNumber
        ))

        download.bytesToUpload = jsonStringBody.toByteArray(Charset.forName("UTF-8"));
        val bookmark = Bookmark(title, issueUuid, pageNumber, null)

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                // The counter and pending entry are cleared before refresh(), so this request no
                // longer blocks the reload.
                editRequestsCount -= 1
                bookmarksBeingAdded.remove(bookmark)
                // Only a 2xx status counts as success; any other failure calls completion with
                // false.
                if (success && (download.httpStatusCode / 100) == 2) {
                    refresh()
                    completion.onRequestFinished(true)

                } else if (download.httpStatusCode == 403) {
                    // The retry is a fresh addBookmark call, which counts itself again and re-adds
                    // the pending bookmark; the same completion is answered when the retry ends.
                    authorizationTokenRefresher.refresh { success ->
                        if (success) {
                            addBookmark(pageNumber, title, issueUuid, completion)
                        }
                        else {
                            Log.error("Authorization token failed with http status code: ${download.httpStatusCode}")
                            completion.onRequestFinished(false)
                        }
                    }
                } else {
                    completion.onRequestFinished(false)
                }
            }
        })

        editRequestsCount += 1
        // Registered before queueing so getLastBookmarks shows the bookmark immediately.
        bookmarksBeingAdded.add(bookmark)
        downloadQueue.queueDownload(download)
    }

    lateinit var completion: ((List<Bookmark>?) -> Unit)

    fun load(completion: (List<Bookmark>?) -> Unit) {
        // Stored in a property as the callback of the latest load call; each listener answers the
        // callback passed to its own load call.
        this.completion = completion

        val download: URLDownload = createDownload()
        eTag?.let { download.setRequestHeader("If-None-Match", it) }
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?)
            {
                // While edits are pending, the response is dropped without touching the cache or
                // ETag, so a list fetched before the edit landed cannot overwrite it; the merged
                // view is returned instead.
                if (editRequestsCount > 0) {
                    completion.invoke(getLastBookmarks())
                    return
                }

                var response: BookmarksResponse?
                if (success && (download.httpStatusCode == 200 || download.httpStatusCode == 206)) {
                    try {
                        val gson = Gson()
                        val responseType = object : TypeToken<BookmarksResponse>() {}.type
                        response = gson.fromJson(download.responseAsUTF8String, responseType)
                        // The ETag is updated only after a successful parse.
                        eTag = download.etag
                    } catch (e: Exception) {
                        // A parse failure keeps the previous cache and ETag.
                        Log.error(e)
                        response = null
                    }

                } else {
                    if (download.httpStatusCode == 403) {
                        authorizationTokenRefresher.refresh { success ->
                            if (success) load(completion)
                            else {
                                Log.error("Authorization token failed with http status code: ${download.httpStatusCode}")
                                completion.invoke(getLastBookmarks())
                            }
                        }
                    }
                    // Any other status, including a 304 answer to If-None-Match, leaves the cache
                    // untouched.
                    response = null
                }

                // Only a parsed response replaces the cache and is written to preferences.
                response?.let { response ->
                    _lastBookmarks = response.bookmarks
                    persistBookmarks()
                }
                completion.invoke(getLastBookmarks())
            }
        })
        downloadQueue.queueDownload(download)
    }

    fun refresh() {
        // Skipped while edits are pending; a later successful edit calls refresh again once the
        // count reaches zero.
        if (editRequestsCount > 0) {
            return
        }

        // The result is ignored; this load only updates the cache and ETag.
        load { _->
        }
    }

    override fun removeBookmark(pageNumber: Int, issueUuid: String, completion: BookmarksGateway.BookmarksGatewayCallback) {
        val download = createDownload()
        download.requestMethod = URLDownload.RequestMethod.DELETE
        download.setContentType("application/json")

        val gson = Gson()
        val jsonStringBody: String = gson.toJson(hashMapOf(
            "deletions" to listOf(
                hashMapOf(
                    "issue_uuid" to issueUuid,
                    "page_number" to pageNumber
                )
            )))

        download.bytesToUpload = jsonStringBody.toByteArray(Charset.forName("UTF-8"));
        // The title is blank because the request body identifies the deletion only by issue and
        // page.
        val bookmark = Bookmark("", issueUuid, pageNumber, null)

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                editRequestsCount -= 1
                bookmarksBeingRemoved.remove(bookmark)
                if (success && (download.httpStatusCode / 100) == 2) {
                    refresh()
                    completion.onRequestFinished(true)

                } else if (download.httpStatusCode == 403) {
                    authorizationTokenRefresher.refresh { success ->
                        if (success) {
                            removeBookmark(pageNumber, issueUuid, completion)
                        }
                        else {
                            Log.error("Authorization token failed with http status code: ${download.httpStatusCode}")
                            completion.onRequestFinished(false)
                        }
                    }
                } else {
                    completion.onRequestFinished(false)
                }
            }
        })

        editRequestsCount += 1
        // Hidden from getLastBookmarks until the request completes and the follow-up refresh
        // reloads the list.
        bookmarksBeingRemoved.add(bookmark)
        downloadQueue.queueDownload(download)
    }
}
