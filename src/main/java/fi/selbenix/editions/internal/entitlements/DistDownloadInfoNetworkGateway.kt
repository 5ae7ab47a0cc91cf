/*
 * Fetches the download info for an issue over the network and turns the HTTP outcome into a
 * promise of DistDownloadInfo or an Error. Each public entry point builds a request with
 * request(), in a free, blob-authorized or JWT-authorized form, and passes it to downloadInfo().
 * That method attaches a completion listener, queues the download and returns the promise. The URL
 * type decides between a per-issue JSON path and a form-encoded POST to the configured URL. A
 * successful body is handed to DistDownloadInfoParser, and its Result is mapped onto the error
 * kinds here.
 */
package fi.selbenix.editions.internal.entitlements

import android.net.Uri
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.nio.charset.Charset
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class DistDownloadInfoNetworkGateway(
    private val url: URL,
    private val urlType: EditionsDownloadInfoUrlType,
    private val appdataNetworking: IAppdataNetworking,
    private val iapTokenProvider: (() -> String?)?,
    private val variants: Array<String>
) {
    enum class Error {
        NETWORK,
        ENTITLEMENTS_EXPIRED,
        NO_ENTITLEMENTS,
        ENTITLEMENTS_INVALID,
        UNKNOWN;

        /**
         * Holds the cause attached by exception(e); because it is lateinit, reading it before that
         * call throws.
         */
        lateinit var exception: Exception
        fun exception(e: Exception): Error {
            this.exception = e
            return this
        }
    }

    /**
     * The listener is set before queueDownload so that the completion callback has a handler, and
     * each branch of the callback resolves or rejects the deferred once.
     */
    private fun downloadInfo(download: URLDownload): Promise<DistDownloadInfo, Error> {
        val deferred = deferred<DistDownloadInfo, Error>()
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(completedDownload: URLDownload, success: Boolean, error: Exception?) {
                val response = completedDownload.responseAsUTF8String
                when {
                    // A missing body counts as a network failure whatever the status code, so this
                    // is checked before the status is examined.
                    response == null -> {
                        deferred.reject(Error.NETWORK.exception(Exception(error)))
                    }
                    (completedDownload.httpStatusCode / 100 == 2) -> {
                        val result = DistDownloadInfoParser.parse(response)
                        when (result) {
                            DistDownloadInfoParser.Result.OK -> {
                                // An OK result that carries no attached info is still rejected, as
                                // UNKNOWN.
                                result.downloadInfo?.let { downloadInfo ->
                                    deferred.resolve(downloadInfo)
                                } ?: run {
                                    deferred.reject(Error.UNKNOWN.exception(Exception("got invalid result")))
                                }
                            }
                            DistDownloadInfoParser.Result.PARSING_FAILED -> {
                                deferred.reject(Error.UNKNOWN.exception(Exception("could not parse response")))
                            }
                            DistDownloadInfoParser.Result.INVALID_ENTITLEMENT -> {
                                deferred.reject(Error.ENTITLEMENTS_INVALID.exception(Exception("invalid entitlements")))
                            }
                        }
                    }
                    // A 401 maps to expired entitlements and a 403 to no entitlements; neither
                    // response body is parsed.
                    completedDownload.httpStatusCode == 401 -> {
                        deferred.reject(Error.ENTITLEMENTS_EXPIRED.exception(Exception(error)))
                    }
                    completedDownload.httpStatusCode == 403 -> {
                        deferred.reject(Error.NO_ENTITLEMENTS.exception(Exception(error)))
                    }
                    else -> {
                        deferred.reject(Error.NETWORK.exception(Exception(error)))
                    }
                }
            }
        })

        appdataNetworking.queueDownload(download, true)

        return deferred.promise
    }

    private fun request(guid: String, jwt: String? = null, blob: String? = null): URLDownload {

        // Joins the variants with commas, e.g. ["a", "b"] gives "a,b"; an empty array gives an
        // empty string.
        var variantList = ""
        for (variant in variants) {
            if (variantList.isNotEmpty()) {
                variantList += ","
            }
            variantList += variant
        }

        // Uri.encode returns null for null input, so the null checks further down decide which
        // optional field goes into the POST body.
        val encodedGuid: String? = Uri.encode(guid)
        val encodedVariants: String? = Uri.encode(variantList)
        val encodedBlob: String? = Uri.encode(blob)
        val encodedJWT: String? = Uri.encode(jwt)
        val encodedIAPToken: String? = Uri.encode(iapTokenProvider?.invoke())

        // In EDITIONS mode the guid becomes the path segment "<guid>.json" and the JWT is sent as
        // a bearer token instead of in a body; the blob and the IAP token are not used on this
        // path.
        if (urlType == EditionsDownloadInfoUrlType.EDITIONS) {
            // appendQueryParameter encodes the value itself, so the raw list is passed here
            val editionsUrl = Uri.parse(url.toString())
                .buildUpon()
                .appendPath("$guid.json")
                .appendQueryParameter("accepted_variants", variantList)
                .build()

            return appdataNetworking.downloadToMemory(URL(editionsUrl.toString()))
                .apply {
                    if (jwt != null) {
                        setBearerToken(jwt)
                    }
                }
        } else {
            return appdataNetworking.downloadToMemory(url).apply {
                setRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8")
                setRequestMethod(URLDownload.RequestMethod.POST)

                // The blob takes precedence over the JWT if both are given, and the IAP token,
                // when the provider returns one, is appended to whichever form is chosen.
                val submitTemplate = run {
                    if (encodedBlob != null) {
                        "issue_guid=$encodedGuid&accepted_variants=$encodedVariants&blob=$encodedBlob"
                    } else if (encodedJWT != null) {
                        "issue_guid=$encodedGuid&accepted_variants=$encodedVariants&jwt=$encodedJWT"
                    } else {
                        "issue_guid=$encodedGuid&accepted_variants=$encodedVariants"
                    }
                } + if (encodedIAPToken != null) "&iapverify=$encodedIAPToken" else ""
                // The body is encoded as UTF-8 to match the charset declared in the Content-type
                // header.
                val data = submitTemplate.toByteArray(Charset.forName("UTF-8"))
                setBytesToUpload(data)
            }
        }
    }

    fun downloadInfoForFreeIssue(guid: String): Promise<DistDownloadInfo, Error> {
        return downloadInfo(request(guid))
    }

    fun downloadInfoWithAuthorizationBlob(guid: String, blob: String): Promise<DistDownloadInfo, Error> {
        return downloadInfo(request(guid, blob = blob))
    }

    fun downloadInfoWithJwt(guid: String, jwt: String): Promise<DistDownloadInfo, Error> {
        return downloadInfo(request(guid, jwt = jwt))
    }
}
