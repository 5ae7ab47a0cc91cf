/*
 * Resolves download info for an issue by guid, choosing a credential and retrying once when the
 * server reports expiry. Free issues go straight to the gateway. Paid issues try a JWT first when
 * a JwtProvider exists, then an IAP token, then an authorization blob. Each credential path has
 * two overloads: one obtains the credential and one makes the network call. On
 * ENTITLEMENTS_EXPIRED the network overload re-enters the obtaining overload with its retry flag
 * cleared. Results and errors reach DownloadInfoCallback.completion from Kovenant's
 * successUi/failUi handlers.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.tryCatch
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_EXPIRED
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_INVALID
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoNetworkGateway.Error.NETWORK
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoNetworkGateway.Error.UNKNOWN
import java.net.URL
import java.util.UUID
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class DistDownloadInfoProvider(
    private val url: URL,
    private val urlType: EditionsDownloadInfoUrlType,
    private val appdataNetworking: IAppdataNetworking,
    internal val jwtProvider: JwtProvider?,
    private val authorizationBlobProvider: AuthorizationBlobProvider?,
    private val iapTokenProvider: (() -> String?)?,
    variants: Array<String>,
) {
    /**
     * Built once from the constructor arguments. The JWT, IAP token or blob is not stored here but
     * passed to each gateway call.
     */
    private val downloadInfoNetworkGateway: DistDownloadInfoNetworkGateway =
        DistDownloadInfoNetworkGateway(
            url,
            urlType,
            appdataNetworking,
            iapTokenProvider,
            variants,
        )

    /**
     * Paid issues start with one credential refresh allowed. A null jwtProvider skips the JWT path
     * and goes to the blob path directly.
     */
    fun downloadInfo(guid: String, isFree: Boolean, callback: DownloadInfoCallback) {
        if (isFree) {
            fetchDownloadInfoForFreeIssue(guid, callback)
            return
        }
        if (jwtProvider != null) {
            fetchDownloadInfoWithJwt(guid, callback, true)
        } else {
            fetchDownloadInfoWithAuthorizationBlob(guid, callback, true)
        }
    }

    private fun fetchDownloadInfoWithAuthorizationBlob(
        guid: String,
        token: String,
        callback: DownloadInfoCallback,
        canTryToUpdateAuthorizationBlob: Boolean,
    ) {
        downloadInfoNetworkGateway
            .downloadInfoWithAuthorizationBlob(guid, token)
            .successUi { downloadInfo ->
                callback.completion(downloadInfo, null, null)
            }
            .failUi { error ->
                when (error) {
                    // These errors end the request, and both the gateway error and its exception
                    // are passed to the callback.
                    NETWORK, UNKNOWN, ENTITLEMENTS_INVALID, NO_ENTITLEMENTS ->
                        callback.completion(null, error.exception, error)
                    // With a retry left, a new blob is requested and the call repeats with the
                    // flag false, so a second expiry ends at the callback: at most two blob
                    // requests.
                    ENTITLEMENTS_EXPIRED ->
                        if (canTryToUpdateAuthorizationBlob) {
                            fetchDownloadInfoWithAuthorizationBlob(
                                guid,
                                callback,
                                false,
                            )
                        } else {
                            callback.completion(null, error.exception, error)
                        }
                    else -> Unit
                }
            }
    }

    private fun fetchDownloadInfoWithAuthorizationBlob(
        guid: String,
        callback: DownloadInfoCallback,
        canTryToUpdateAuthorizationBlob: Boolean,
    ) {
        // Copied to a local val so the null check smart-casts inside the asynchronous callback.
        val provider = authorizationBlobProvider
        if (provider != null) {
            provider.authorizationBlob { authorizationBlob, error ->
                if (authorizationBlob != null) {
                    fetchDownloadInfoWithAuthorizationBlob(
                        guid,
                        token = authorizationBlob,
                        callback,
                        canTryToUpdateAuthorizationBlob,
                    )
                } else {
                    // A missing blob is logged and reported as UNKNOWN, whatever the provider's
                    // error was.
                    Log.warn(error)
                    callback.completion(null, error, UNKNOWN)
                }
            }
        } else {
            // With no blob provider, as when configure runs with entitlements disabled, no request
            // is made.
            callback.completion(
                null,
                Exception("could not fetch download info"),
                UNKNOWN,
            )
        }
    }

    /**
     * Free issues send no token, and every gateway error is passed on without a retry.
     */
    private fun fetchDownloadInfoForFreeIssue(guid: String, callback: DownloadInfoCallback) {
        downloadInfoNetworkGateway.downloadInfoForFreeIssue(guid)
            .successUi { downloadInfo ->
                callback.completion(downloadInfo, null, null)
            }
            .failUi { error ->
                callback.completion(null, error.exception, error)
            }
    }

    private fun fetchDownloadInfoWithJwt(
        guid: String,
        callback: DownloadInfoCallback,
        canTryToUpdateJwt: Boolean,
    ) {
        // tryCatch keeps a malformed guid from throwing here. The IAP token is read now, before
        // the asynchronous JWT lookup, and reused inside its callback.
        val uuid = tryCatch { UUID.fromString(guid) }
        val iapToken = iapTokenProvider?.invoke()

        val provider = jwtProvider
        if (provider != null) {
            // A JWT keeps the caller's retry flag. Without one, the IAP token is sent with no
            // retry. Only when both are missing does the blob path start, again with a fresh
            // retry.
            provider.provideValidJwt(uuid) { jwt, error ->
                if (jwt != null) {
                    fetchDownloadInfoWithJwt(guid, jwt, callback, canTryToUpdateJwt)
                } else if (iapToken != null) {
                    fetchDownloadInfoWithJwt(guid, iapToken, callback, false)
                } else {
                    Log.warn(error)
                    fetchDownloadInfoWithAuthorizationBlob(guid, callback, true)
                }
            }
        } else {
            fetchDownloadInfoWithAuthorizationBlob(guid, callback, true)
        }
    }

    private fun fetchDownloadInfoWithJwt(
        guid: String,
        token: String,
        callback: DownloadInfoCallback,
        canTryToUpdateJwt: Boolean,
    ) {
        downloadInfoNetworkGateway.downloadInfoWithJwt(guid, token)
            .successUi { downloadInfo ->
                callback.completion(downloadInfo, null, null)
            }
            .failUi { error ->
                when (error) {
                    NETWORK,
                    ENTITLEMENTS_INVALID,
                    UNKNOWN -> callback.completion(null, error.exception, error)
                    // Example: the first call has canTryToUpdateJwt true, and EXPIRED calls the
                    // obtaining overload with false. That overload asks provideValidJwt again and
                    // sends a second request. A second EXPIRED goes to the callback.
                    ENTITLEMENTS_EXPIRED ->
                        if (canTryToUpdateJwt) {
                            fetchDownloadInfoWithJwt(guid, callback, false)
                        } else {
                            callback.completion(null, error.exception, error)
                        }
                    // The JWT provider is told this JWT grants nothing for the issue before the
                    // error is returned.
                    NO_ENTITLEMENTS -> {
                        // As with the earlier guid parse, a guid that is not a valid UUID is passed as null.
                        jwtProvider?.jwtDoesNotProvideEntitlements(tryCatch { UUID.fromString(guid) })
                        callback.completion(null, error.exception, error)
                    }
                    else -> Unit
                }
            }
    }
}
