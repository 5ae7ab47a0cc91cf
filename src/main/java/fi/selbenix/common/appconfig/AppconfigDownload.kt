/*
 * Fetches the app config over the network with an ETag-based conditional download and gives
 * successful bodies to AppconfigStore. download checks connectivity first, then runs an
 * EtagDownload whose delegate reads and writes the stored ETag in SharedPreferences. When the
 * download completes, the body is parsed and stored. Any failure clears the ETag, and the
 * completion callback gets the final result.
 */
package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

class AppconfigDownload(
    url: URL,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    private val appconfigStore: AppconfigStore,
    private val preferences: SharedPreferences,
    private val networkStateProvider: NetworkStateProvider
) {
    private val download: EtagDownload =
        EtagDownload(downloadFactory.downloadToMemory(url), downloadQueue)

    fun download(completion: (EtagDownload.Result) -> Unit) {
        if (!networkStateProvider.isInternetConnectionAvailable) {
            Log.debug { "Internet connection not available." }
            completion(EtagDownload.Result.FAILED)
            return
        }
        download.download(object : EtagDownload.Delegate {

            override fun getEtag(): String? {
                // An ETag is sent only when a parsed config exists, so without one the server has
                // no ETag to match and must return the full body.
                val hasAppconfig = appconfigStore.appconfig != null
                return if (hasAppconfig) preferences.getString(PREF_APPCONFIGETAG, null) else null
            }

            override fun setEtag(etag: String?) {
                preferences.edit().putString(PREF_APPCONFIGETAG, etag).apply()
            }

            override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                var finalResult = result
                // Only SUCCESS is rechecked here; any other result is passed on as is.
                if (finalResult == EtagDownload.Result.SUCCESS) {
                    val responseString = download.responseAsUTF8String
                    // A missing body, or one the store refuses to parse, turns a SUCCESS into
                    // FAILED.
                    if (responseString == null ||
                        !appconfigStore.setAppConfig(responseString)
                    ) {
                        finalResult = EtagDownload.Result.FAILED
                    }
                }
                if (finalResult == EtagDownload.Result.FAILED) {
                    // Removing the ETag after a failure makes the next request a full download
                    // instead of a conditional one.
                    preferences.edit().remove(PREF_APPCONFIGETAG).apply()
                }
                completion(finalResult)
            }
        })
    }

    companion object {
        private const val PREF_APPCONFIGETAG = "richieappconfigetag"
    }
}
