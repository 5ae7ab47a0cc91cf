/*
 * Sends push token registration and deregistration bodies as JSON POST requests through a shared
 * download queue. Both public entry points wrap the body in a Request and pass it to sendRequest.
 * sendRequest queues the request when the push notification config supplies a URL and otherwise
 * keeps it in deferredRequests, which sendDeferredRequests retries later. configure must run
 * before any queued request executes, because downloadQueue is lateinit.
 */
package fi.selbenix.maggio.library.notifications

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import java.nio.charset.Charset
import org.json.JSONObject

object NotificationRequestHandler {
    /**
     * Requests waiting for a config with a URL; filled by sendRequest and drained by
     * sendDeferredRequests.
     */
    private val deferredRequests = mutableListOf<Request>()
    private val pushNotificationConfigProvider = PushNotificationConfigProviderHolder.pushNotificationConfigProvider
    private lateinit var downloadQueue: IUrlDownloadQueue

    private fun deferRequestUntilUserProfileUpdate(request: Request) {
        Log.debug("Deferring request: $request")
        deferredRequests.add(request)
    }

    private fun getRequestUrl(requestType: RequestType): String? {
        // A missing config yields null, which sendRequest treats as a reason to defer.
        val notificationConfig = pushNotificationConfigProvider.pushNotificationConfig ?: return null

        return when (requestType) {
            RequestType.REGISTER -> {
                notificationConfig.registrationUrl
            }
            RequestType.DEREGISTER -> {
                notificationConfig.registrationUrl
            }
        }
    }

    private fun queueDownload(request: Request, requestUrl: String) {
        Log.debug("Queueing request: $request")
        // Posting to the main looper makes URL parsing and queueing run later on the main thread,
        // whatever thread called registerToken or deregisterToken.
        Handler(Looper.getMainLooper()).post {
            val url = URLDownload.getUrlFromString(requestUrl)
            // An unparseable URL drops the request: it is logged and neither sent nor deferred.
            if (url == null) {
                Log.warn("Invalid URL.")
                return@post
            }
            val download = downloadQueue.urlDownloadFactory.downloadToMemory(url).apply {
                requestMethod = URLDownload.RequestMethod.POST
                contentType = "application/json"
                // The JSON body is serialised to a string and uploaded as UTF-8 bytes.
                bytesToUpload = request.body.toString().toByteArray(Charset.forName("UTF-8"))
                setListener(object : URLDownload.Listener() {
                    override fun onCompletion(download: URLDownload, succeeded: Boolean, error: Exception?) {
                        val httpStatusCode = download.httpStatusCode
                        // Success needs both a completed download and status 200, 201 or 206. For
                        // example, a completed 204 is logged as failed. The outcome is only logged
                        // and never retried.
                        if (succeeded && (httpStatusCode == 200 || httpStatusCode == 201 || httpStatusCode == 206)) {
                            Log.debug("Request sent successfully: $request")
                        } else {
                            Log.debug("Sending request failed: $request")
                        }
                    }
                })
            }

            downloadQueue.queueDownload(download)
        }
    }

    private fun sendRequest(request: Request) {
        // queueDownload returns Unit, which is non-null, so the elvis branch runs only when
        // getRequestUrl returns null.
        getRequestUrl(request.requestType)?.run {
            queueDownload(request, this)
        } ?: deferRequestUntilUserProfileUpdate(request)
    }

    fun deregisterToken(requestBody: JSONObject) {
        Log.debug("")
        val request = Request(RequestType.DEREGISTER, requestBody)
        sendRequest(request)
    }

    fun registerToken(requestBody: JSONObject) {
        Log.debug("")
        val request = Request(RequestType.REGISTER, requestBody)
        sendRequest(request)
    }

    fun sendDeferredRequests() {
        Log.debug("")
        if (deferredRequests.size > 0) {
            Log.debug("Sending deferred requests.")
            // Requests that still can't be sent get deferred again by sendRequest
            val requests = deferredRequests.toList()
            // Clearing before the loop lets requests that are deferred again land in the emptied
            // list rather than in the copy being iterated.
            deferredRequests.clear()
            requests.forEach { sendRequest(it) }
        }
    }

    fun configure(downloadQueue: IUrlDownloadQueue) {
        // Until this runs, any posted request would fail on the uninitialised lateinit queue.
        this.downloadQueue = downloadQueue
    }

    data class Request(
        val requestType: RequestType,
        val body: JSONObject
    )
}
