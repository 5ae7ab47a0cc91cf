/*
 * Keeps one feed's issues JSON file current, using a diff download when an issues hash is stored
 * and a full download with the stored etag otherwise. The update method makes a SingleSubject and
 * picks the path; download listeners pass finished downloads to processDiffDownload or
 * processFullDownload, which run on backgroundExecutor and complete that subject. Diff-path
 * failures clear the stored hash and etag and restart through retryWithFullDownload, so the next
 * pass takes the full path. The subject emits true when the file was rewritten and false on a
 * not-modified answer.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.io.configureUrlDownload
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.Executor
import org.json.JSONObject

internal class SingleListProvider(private val url: String, private val downloadQueue: IUrlDownloadQueue,
                                  val issuesEtagStore: IssuesEtagStore, val issuesHashStore: IssuesHashStore,
                                  private val backgroundExecutor: Executor, private val issuesOrgJsonFileFactory: (id: String) -> File?)
    : EditionsProvider {

    // Values
    val feedId: String = urlToId(url)

    // Helpers

    private fun getIssuesHash(download: URLDownload): String? {
        // An empty body yields null without parsing.
        if (download.getDownloadedBytes().isEmpty()) return null
        try {
            val jsonObject = JSONObject(download.getResponseAsUTF8String())
            // A response without issues_hash gives null, which processFullDownload stores, so the
            // next update takes the full path again.
            if (!jsonObject.has("issues_hash")) return null
            return jsonObject.getString("issues_hash")
        }
        catch (e: Exception) { Log.error(e) }
        return null
    }

    // A diff response carries an issues hash but no issues list
    private fun isDiffResponse(download: URLDownload): Boolean {
        if (download.getDownloadedBytes().isEmpty()) return false
        try {
            val jsonObject = JSONObject(download.getResponseAsUTF8String())
            // A body with an issues list counts as a full catalog even if it also carries
            // issues_hash.
            if (jsonObject.has("issues")) return false
            if (jsonObject.has("issues_hash")) return true
        }
        catch (e: Exception) { Log.error(e) }
        // Empty or unparsable bodies return false, so they are handled as full downloads.
        return false
    }

    // Updates

    fun retryWithFullDownload(subject: SingleSubject<Boolean>) {
        // Clearing the hash makes update choose the full path, and clearing the etag means no
        // stored etag goes to configureUrlDownload; the same subject is reused, so the caller sees
        // only the final outcome.
        issuesHashStore.saveIssuesHashForFeedId(feedId, null)
        issuesEtagStore.saveEtagForFeedId(feedId, null)
        update(subject)
    }

    private fun startDiffCatalogUpdate(issuesHash: String, subject: SingleSubject<Boolean>) {
        // For a url ending in "feed/" and hash "abc", a single trailing slash is dropped, giving
        // "feed/diff/abc".
        val diffUrl = url.removeSuffix("/") + "/diff/" + issuesHash
        val url = URLDownload.getUrlFromString(diffUrl)
        if (url == null) {
            // An invalid diff URL fails the subject directly, with no fallback to a full download.
            subject.onError(Exception(""))
            return
        }

        val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
        download.setReadTimeout(60 * 1000)
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                if (success) {
                    // The server may answer the diff URL with a full catalog, so the body decides
                    // which processor handles it.
                    if (isDiffResponse(download)) processDiffDownload(download, subject)
                    else processFullDownload(download, subject)
                }
                else subject.onError(error)
            }
        })
        downloadQueue.queueDownload(download)
    }

    private fun startFullCatalogUpdate(subject: SingleSubject<Boolean>) {
        // The stored etag lets the server answer 304 when the catalog is unchanged.
        val download = configureUrlDownload(url, downloadQueue, issuesEtagStore.etagForFeedId(feedId), null)
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                if (success) processFullDownload(download, subject)
                else subject.onError(error)
            }
        })
        downloadQueue.queueDownload(download)
    }

    override fun update(): Single<Boolean> {
        val subject: SingleSubject<Boolean> = SingleSubject.create<Boolean>()
        update(subject)
        return subject
    }

    private fun update(subject: SingleSubject<Boolean>) {
        // A stored hash means an earlier full or diff update succeeded and the local file should
        // match it.
        val issuesHash = issuesHashStore.issuesHashForFeedId(feedId)
        if (issuesHash != null) startDiffCatalogUpdate(issuesHash, subject)
        else startFullCatalogUpdate(subject)
    }

    private fun processDiffDownload(download: URLDownload, subject: SingleSubject<Boolean>) {
        backgroundExecutor.execute {
            // Error checks
            if (download.isCanceled()) {
                subject.onError(Exception("download cancelled"))
                return@execute
            }
            // Any status other than 200, including 304, falls back to a full download.
            if (download.httpStatusCode != 200) {
                retryWithFullDownload(subject)
                return@execute
            }
            if (download.getDownloadedBytes().isEmpty()) {
                retryWithFullDownload(subject)
                return@execute
            }

            // Process diff
            val data = download.getResponseAsUTF8String()
            // A null result means the body could not be read as a diff.
            val catalogDiff = CatalogDiff.fromData(data)
            if (catalogDiff == null) {
                retryWithFullDownload(subject)
                return@execute
            }

            // Apply diff
            val issuesFile = issuesOrgJsonFileFactory(feedId)
            if (issuesFile == null) {
                retryWithFullDownload(subject)
                return@execute
            }

            // The diff needs the current catalog on disk; if it cannot be loaded, a full download
            // replaces it.
            val currentCatalog = Helpers.loadStringFromDisk(issuesFile)
            if (currentCatalog == null) {
                retryWithFullDownload(subject)
                return@execute
            }

            // Hash and etag are saved only after the patched catalog is written, so the stores
            // never describe content that is not on disk; any failure here restarts as a full
            // download.
            applyDiffToCatalog(currentCatalog, download, catalogDiff)
                    .success { newCatalog: String ->
                        if (Helpers.saveStringToDisk(issuesFile, newCatalog)) {
                            issuesHashStore.saveIssuesHashForFeedId(feedId, catalogDiff.issuesHash)
                            issuesEtagStore.saveEtagForFeedId(feedId, download.getEtag())
                            subject.onSuccess(true)
                            Log.debug("diff applied with success to $feedId")
                        }
                        else retryWithFullDownload(subject)
                    }
                    .error {
                        retryWithFullDownload(subject)
                    }
        }
    }

    private fun processFullDownload(download: URLDownload, subject: SingleSubject<Boolean>) {
        backgroundExecutor.execute {
            if (download.isCanceled()) {
                subject.onError(Exception("download cancelled"))
                return@execute
            }

            val status = download.httpStatusCode
            val data = download.getDownloadedBytes()
            // A 304 may have an empty body; any other empty response clears both stores so the
            // next update starts from scratch.
            if (data.isEmpty() && status != HttpURLConnection.HTTP_NOT_MODIFIED) {
                issuesEtagStore.saveEtagForFeedId(feedId, null)
                issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                subject.onError(Exception("download is empty"))
                return@execute
            }

            when (status) {
                HttpURLConnection.HTTP_OK -> {
                    val destinationFile = issuesOrgJsonFileFactory(feedId)
                    if (destinationFile != null) {
                        // Read before saving the bytes; a null hash is stored as is.
                        val issuesHash = getIssuesHash(download)
                        // The subject completes before the new etag and hash are stored.
                        if (Helpers.saveBytesToDisk(destinationFile, data)) {
                            subject.onSuccess(true)
                            issuesEtagStore.saveEtagForFeedId(feedId, download.getEtag())
                            issuesHashStore.saveIssuesHashForFeedId(feedId, issuesHash)
                        }
                        else {
                            subject.onError(Exception("Unable to save issues json file for feed: $url"))
                            issuesEtagStore.saveEtagForFeedId(feedId, null)
                            issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                        }
                    }
                    else {
                        subject.onError(Exception("Unable to access issues json file for feed: $url"))
                        issuesEtagStore.saveEtagForFeedId(feedId, null)
                        issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                    }
                }
                // The file and both stores are left as they are.
                HttpURLConnection.HTTP_NOT_MODIFIED -> {
                    subject.onSuccess(false)
                }
                else -> {
                    // Other statuses fail without clearing the stores, so the next update repeats
                    // the same request.
                    subject.onError(Exception("Unexpected status code from feed: $url"))
                }
            }
        }
    }

}
