/*
 * Sends one entitlements request to the worker URL and returns the outcome as a Kovenant promise.
 * entitlementsRequest builds the download: it may add a jwt query parameter, sets the bearer token
 * and an optional Authorization header, and sets timeouts. The private entitlements overload
 * attaches a completion listener and then queues the download. The promise resolves with the
 * parsed response paired with the raw body, or it rejects.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import java.net.URI
import java.net.URL
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class EntitlementsWorkerNetworkGateway(
        private val entitlementsWorkerUrl: URL,
        private val appdataNetworking: IAppdataNetworking
) {
    private fun entitlementsRequest(
            bearerToken: String?,
            jwt: String?,
            basicAuth: String?
    ): URLDownload {
        // A JWT that differs from the bearer token is passed to the worker as a query parameter.

        val uri = entitlementsWorkerUrl.toURI()
        // The jwt is added only when it is present and differs from the bearer token. For example,
        // with an existing query a=1 the query becomes a=1&jwt=<jwt>, and with no query it becomes
        // jwt=<jwt>.
        val url = if (jwt != null && bearerToken != jwt) {
            val jwtQueryParam = "jwt=$jwt"
            val searchQueryWithJwt = uri.query?.let { "$it&$jwtQueryParam" }
                    ?: jwtQueryParam
            // Rebuilding through URI keeps the scheme, authority, path and fragment, so only the
            // query changes.
            URI(uri.scheme, uri.authority, uri.path, searchQueryWithJwt, uri.fragment).toURL()
        } else {
            this.entitlementsWorkerUrl
        }

        val download = appdataNetworking.downloadToMemory(url)
        bearerToken?.let { download.setBearerToken(it) }
        // basicAuth is used as the whole Authorization header value, so the caller supplies any
        // scheme prefix.
        basicAuth?.let { download.setRequestHeader("Authorization", it) }
        // Both timeouts are 15 * 1000 = 15000 ms.
        download.setConnectTimeout(15 * 1000)
        download.setReadTimeout(15 * 1000)
        return download
    }

    @Throws
    fun entitlements(
            bearerToken: String?,
            jwt: String?,
            basicAuth: String?
    ) = entitlements(entitlementsRequest(bearerToken, jwt, basicAuth))

    @Throws
    private fun entitlements(download: URLDownload): Promise<Pair<EntitlementsWorkerResponse, String>, Exception> {
        val entitlementsDownload = deferred<Pair<EntitlementsWorkerResponse, String>, Exception>()
        // The listener is attached before queueDownload below, so it is in place when the download
        // runs.
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, cancelled: Boolean, error: Exception?) {
                val response = download.responseAsUTF8String
                // When there is no body, the promise rejects whatever the cancelled flag says,
                // with the listener's error wrapped.
                if (response == null) {
                    entitlementsDownload.reject(Exception(error))
                    return
                }
                val statusCode = download.httpStatusCode
                // Integer division accepts any 2xx code: 204 / 100 = 2 passes, while 301 / 100 = 3
                // and 404 / 100 = 4 go to the reject branch.
                if (statusCode / 100 == 2) {
                    val parsedResponse = EntitlementsWorkerResponse.response(response)

                    if (parsedResponse != null) {
                        entitlementsDownload.resolve(Pair(parsedResponse, response))
                    } else {
                        entitlementsDownload.reject(Exception("could not parse response"))
                    }
                } else {
                    // On a non-2xx status the body is dropped and only the listener's error is
                    // wrapped.
                    entitlementsDownload.reject(Exception(error))
                }
            }
        })
        appdataNetworking.queueDownload(download, true)
        return entitlementsDownload.promise
    }
}
