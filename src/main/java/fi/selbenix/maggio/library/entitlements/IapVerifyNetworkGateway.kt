/*
 * Sends the purchase descriptions to the IAP verify URL as a JSON POST and turns the reply into a
 * Kovenant promise. The public purchasedProducts builds the request with entitlementsRequest. The
 * private overload then attaches a completion listener, queues the download and returns the
 * deferred's promise. The promise resolves with the parsed IapVerifyResponse paired with the raw
 * body. It rejects on a missing body, a non-2xx status or an unparseable reply.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

/**
 * Makes the actual network call.
 */
internal class IapVerifyNetworkGateway constructor(
    private val iapVerifyUrl: URL,
    private val appdataNetworking: IAppdataNetworking
) {

    private fun entitlementsRequest(requestContent: InAppPurchaseDescriptions): URLDownload =
        appdataNetworking.downloadToMemory(iapVerifyUrl)
            .apply {
                requestMethod = URLDownload.RequestMethod.POST
                setRequestHeader("Content-Type", "application/json")
                bytesToUpload = requestContent.jsonRepresentation().toByteArray()

                // The bearer token is added only when UserTokenGateway returns one; otherwise the
                // request is sent without it.
                UserTokenGateway.getToken()?.let {
                    setBearerToken(it)
                }
            }

    fun purchasedProducts(requestContent: InAppPurchaseDescriptions): Promise<Pair<IapVerifyResponse, String>, Exception> =
        entitlementsRequest(requestContent)
            .let { purchasedProducts(it, requestContent) }

    private fun purchasedProducts(download: URLDownload, iapDescriptions: InAppPurchaseDescriptions): Promise<Pair<IapVerifyResponse, String>, Exception> {
        val iapVerifyDownload = deferred<Pair<IapVerifyResponse, String>, Exception>()

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                val data = download.responseAsUTF8String

                // IAP validation gives actual http status code, which needs to be
                // checked. If there is error code, it doesn't matter if
                // it was json parsing or network error, it was still error

                if (data == null) {
                    // With no body there is nothing to check, so the promise is rejected with the
                    // download's error as cause, which may itself be null.
                    iapVerifyDownload.reject(Exception(error))
                    return
                }

                // Integer division keeps only the status class: 200 and 204 give 2 and are parsed,
                // while 404 gives 4 and is rejected.
                if (download.httpStatusCode / 100 == 2) {
                    val response = IapVerifyResponse.response(data, iapDescriptions)
                    if (response != null) {
                        iapVerifyDownload.resolve(Pair(response, data))
                    } else {
                        iapVerifyDownload.reject(Exception("could not parse response"))
                    }
                } else {
                    iapVerifyDownload.reject(Exception(error))
                }
            }
        })

        // The listener is set above before queueing, so the completion callback is in place to
        // settle the deferred.
        appdataNetworking.queueDownload(download, true)
        return iapVerifyDownload.promise
    }
}
