/*
 * Downloads the editorial picks JSON into memory through the queue and parses it with Gson. The
 * ETag of the last parsed response goes out as If-None-Match, and the last good group is handed to
 * every completion.
 */
package fi.selbenix.maggio.library.editorialpicks

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

class EditorialPicksProvider(private val url: URL, private val downloadQueue: IUrlDownloadQueue) {
    /**
     * Set only after a successful parse, so a failed parse keeps the earlier validator.
     */
    private var eTag: String? = null
    private var editRequestsCount = 0
    var lastEditorialPicksGroup: EditorialPicksGroup? = null

    fun load(completion: ((editorialPicksGroup: EditorialPicksGroup?) -> Unit)) {
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
        eTag?.let {
            download.setRequestHeader("If-None-Match", it)
        }
        download.setListener(object: URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                // While editRequestsCount is above zero the result is dropped and completion is
                // not called.
                if (editRequestsCount > 0)
                    return

                var group: EditorialPicksGroup? = null
                // A 304 or any other status leaves group null, so the cached group is reported
                // instead.
                if (success && (download.httpStatusCode == 200 || download.httpStatusCode == 206)) {
                    try {
                        val type = object: TypeToken<EditorialPicksGroup>(){}.type
                        group = Gson().fromJson(download.responseAsUTF8String, type)
                        eTag = download.etag
                    } catch(e: Exception) {
                        Log.error(e)
                    }
                }

                // Keep the previously loaded group when nothing new could be parsed
                group?.let {
                    lastEditorialPicksGroup = it
                }

                completion(lastEditorialPicksGroup)
            }
        })

        downloadQueue.queueDownload(download)
    }
}
