/*
 * Exchanges the current authorization for a refreshed token. refresh builds the refresh URL with
 * an identifier taken fresh from the provider, and POSTs it through the download queue with the
 * existing Authorization header. On an HTTP 200 or 206 response, it reads refreshed_token from the
 * JSON body and stores it in the UserProfile. The completion callback reports whether a new token
 * was stored. Each early exit calls it with false.
 */
package fi.selbenix.maggio.library.io

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.UserProfile

import java.net.URL
import java.nio.charset.Charset

import org.json.JSONException
import org.json.JSONObject

class AuthorizationTokenRefresher(
    private val downloadQueue: IUrlDownloadQueue,
    private val userProfile: UserProfile,
    private val authorizationIdentifierProvider: () -> String
) {
    fun refresh(completion: (Boolean) -> Unit) {
        val url: URL
        try {
            // The identifier provider is called on every refresh, so the URL always uses its
            // current value.
            url = URL("https://appdata.example/auth/v1/refreshtoken?identifier=${authorizationIdentifierProvider()}")
        } catch (exception: Exception) {
            Log.error(exception)
            completion(false)
            return
        }

        val download = downloadQueue.urlDownloadFactory.downloadToMemory(url).apply {
            requestMethod = URLDownload.RequestMethod.POST

            val authorization = userProfile.authorization

            if (authorization != null) {
                setRequestHeader("Authorization", authorization)
            } else {
                Log.error("There is no authorization to be refreshed")
                completion(false)
                // apply is inline, so this return leaves refresh itself, and the download is never
                // queued.
                return
            }
        }

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                // && binds tighter than ||, so the call fails when the download failed or when the
                // status is neither 200 nor 206.
                if (!success || download.httpStatusCode != 200 && download.httpStatusCode != 206) {
                    completion(false)
                    return
                }

                // A body that is not valid JSON gives null here. getAuthToken then returns null,
                // and completion receives false.
                val jsonResponse = getJSONResponse(String(download.downloadedBytes, Charset.forName("UTF-8")))
                getAuthToken(jsonResponse)?.let {
                    userProfile.setTokenAuthorization(it)

                    completion(true)
                } ?: completion(false)
            }
        })

        downloadQueue.queueDownload(download)
    }

    /**
     * getString throws when refreshed_token is missing. That exception is caught and turned into
     * null, which means failure.
     */
    private fun getAuthToken(jsonObject: JSONObject?) = try {
        jsonObject?.getString("refreshed_token")
    } catch (e: JSONException) {
        null
    }

    private fun getJSONResponse(jsonResponse: String?) = try {
        if (jsonResponse == null) null else JSONObject(jsonResponse)
    } catch (e: JSONException) {
        null
    }
}
