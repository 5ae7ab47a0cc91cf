/*
 * Sends one authorization request to issuesAuthorizationUrl and turns the reply into a Kovenant
 * promise of Result. Credentials are chosen once per call: a non-blank JWT from jwtProvider is
 * sent as a bearer token, otherwise a non-blank HTTP Authorization value is used, and a non-blank
 * maggio token is added as its own header in either case. When receipt data is given the request
 * is a form-encoded POST, otherwise a GET. On completion, 2xx bodies are parsed on
 * backgroundExecutor and the promise is settled on mainThreadExecutor, while other statuses reject
 * at once with an Error picked by status code and by whether a JWT was present.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.Executor

private const val MAGGIO_TOKEN_HEADER = "X-MAGGIO-TOKEN"

class DistNetworkGateway(
    private val httpAuthorizationProvider: () -> String?,
    private val maggioTokenProvider: () -> String?,
    private val issuesAuthorizationUrl: URL,
    private val appdataNetworking: IAppdataNetworking,
    private val jwtProvider: JwtProvider?,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor
) {

    /**
     * Failure kinds used to reject the promise; exception(e) stores the cause on the constant and
     * returns the constant, so it can be built inline inside Result.from.
     */
    enum class Error {
        NETWORK,
        ENTITLEMENTS_EXPIRED,
        ENTITLEMENTS_INVALID,
        NO_ENTITLEMENTS,
        UNKNOWN;

        lateinit var exception: Exception
        fun exception(e: Exception) = this.apply { exception = e }
    }

    /**
     * Holds either a parsed response with its raw body or an error, as chosen by the companion
     * factories; reading the absent side throws IllegalStateException.
     */
    class Result private constructor(
        private val _response: DistAuthorizationResponse? = null,
        private val _responseString: String? = null,
        private val _error: Error? = null,
        val didTryAuthentication: Boolean
    ) {
        val response: DistAuthorizationResponse
            get() = _response ?: throw IllegalStateException()

        val responseString: String
            get() = _responseString ?: throw IllegalStateException()

        val error: Error
            get() = _error ?: throw IllegalStateException()

        companion object {
            fun from(response: DistAuthorizationResponse, responseString: String, didTryAuthentication: Boolean) = Result(response, responseString, null, didTryAuthentication)
            fun from(error: Error, didTryAuthentication: Boolean) = Result(null, null, error, didTryAuthentication)
        }
    }

    /**
     * The request is fully configured and given its listener before it is queued, and the returned
     * promise settles exactly once from that listener.
     */
    fun entitlements(googleReceiptData: String? = null): Promise<Result, Result> {
        val download = appdataNetworking.downloadToMemory(issuesAuthorizationUrl)

        // True only when a JWT or an Authorization header was actually attached to this request.
        var didTryAuthentication = false
        val jwt = jwtProvider?.jwt
        val httpAuthAuthorization = httpAuthorizationProvider()
        // The JWT takes precedence: if both credentials are non-blank, only the bearer token is
        // sent.
        if (jwt != null && jwt.isNotBlank()) {
            download.setBearerToken(jwt)
            didTryAuthentication = true

        } else if (httpAuthAuthorization != null && httpAuthAuthorization.isNotBlank()) {
            download.setRequestHeader("Authorization", httpAuthAuthorization)
            didTryAuthentication = true
        }

        maggioTokenProvider().let {
            if (it != null && it.isNotBlank()) {
                download.setRequestHeader(MAGGIO_TOKEN_HEADER, it)
            }
        }

        if (googleReceiptData != null) {
            // The body is a single UTF-8 form field named googleplayreceipt.
            val s = "googleplayreceipt=$googleReceiptData"
            download.setRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8")
            download.setBytesToUpload(s.toByteArray(Charset.forName("UTF-8")))
            download.setRequestMethod(URLDownload.RequestMethod.POST)
        } else {
            download.setRequestMethod(URLDownload.RequestMethod.GET)
        }

        val deferred = deferred<Result, Result>()
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                val responseData = download.getResponseAsUTF8String()
                // A missing body is treated as a network failure before the status code is looked
                // at.
                if (responseData == null) {
                    deferred.reject(Result.from(Error.NETWORK.exception(Exception(e)), didTryAuthentication))
                    return
                }

                // Statuses are grouped by hundreds, e.g. 204 / 100 = 2 and 401 / 100 = 4.
                when (download.getHttpStatusCode() / 100) {
                    2 -> {
                        // Parsing runs on the background executor; the resolve or reject happens
                        // back on mainThreadExecutor, and a null parse result rejects with
                        // UNKNOWN.
                        backgroundExecutor.execute {

                            val authResponse = DistAuthorizationResponseParser.parseResponse(responseData)
                            mainThreadExecutor.execute {
                                if (authResponse != null) {
                                    deferred.resolve(Result.from(authResponse, responseData, didTryAuthentication))
                                } else {
                                    deferred.reject(Result.from(Error.UNKNOWN.exception(Exception("could not parse response")), didTryAuthentication))
                                }
                            }
                        }
                    }
                    4 -> {

                        // 403 maps to NO_ENTITLEMENTS when jwtProvider returned a non-null JWT,
                        // otherwise to ENTITLEMENTS_INVALID; any other 4xx maps to
                        // ENTITLEMENTS_EXPIRED with a JWT, otherwise to ENTITLEMENTS_INVALID.
                        if (download.getHttpStatusCode() == 403) {
                            if (jwt != null) {
                                deferred.reject(Result.from(Error.NO_ENTITLEMENTS.exception(Exception(e)), didTryAuthentication))
                            } else {

                                deferred.reject(Result.from(Error.ENTITLEMENTS_INVALID.exception(Exception(e)), didTryAuthentication))
                            }
                        } else {
                            if (jwt != null) {
                                deferred.reject(Result.from(Error.ENTITLEMENTS_EXPIRED.exception(Exception(e)), didTryAuthentication))
                            } else {
                                deferred.reject(Result.from(Error.ENTITLEMENTS_INVALID.exception(Exception(e)), didTryAuthentication))
                            }
                        }
                    }
                    else -> {
                        // Any status outside 2xx and 4xx, e.g. 301 or 500, rejects as NETWORK.
                        deferred.reject(Result.from(Error.NETWORK.exception(Exception(e)), didTryAuthentication))
                    }
                }
            }
        })

        appdataNetworking.queueDownload(download, true)

        return deferred.promise
    }
}
