package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.util.Locale

/**
 * Every request carries the same etag and authorization given at construction.
 */
class DistributionServiceHelper @JvmOverloads constructor(serverName: String?, private val downloadQueue: IUrlDownloadQueue, private val contentEndpointTemplate: String, private val versionPrefix: String, private val authorization: String? = null, private val etag: String? = null, private val editionsIssuesListUrl: String? = null) {

    interface DistributionServiceCallback {
        fun onRequestFinished(request: URLDownload, successful: Boolean, exception: Exception?)
    }

    private val urlString: String = serverName.formatEndpoint(contentEndpointTemplate)!!

    fun performGetAppConfigRequest(bundleIdentifier: String, clientVersion: String, buildVersion: String, deviceType: String, callback: DistributionServiceCallback): Cancelable {
        val path = appConfigPath(bundleIdentifier, clientVersion, buildVersion, deviceType)
        val download = getUrlDownloadForPath(path)
        configureCallback(download, callback)
        downloadQueue.queueDownload(download)
        return download
    }

    fun performGetPreviewAppConfigRequest(previewIdentifier: String, buildVersion: String, callback: DistributionServiceCallback, deviceType: String): Cancelable {
        val path = previewAppConfigPath(previewIdentifier, buildVersion, deviceType)
        val download = getUrlDownloadForPath(path)
        configureCallback(download, callback)
        downloadQueue.queueDownload(download)
        return download
    }

    fun performAuthenticateRequestWithAuthorizationHeader(authorizationHeader: String, callback: DistributionServiceCallback): Cancelable {
        return performAuthenticateRequest(authorizationHeader, callback)
    }

    fun performAuthenticateRequestWithBasicAuthorization(basicAuthorization: String, callback: DistributionServiceCallback): Cancelable {
        return performAuthenticateRequest(basicAuthorization, callback)
    }

    fun performGetIssuesAnonymousRequest(callback: DistributionServiceCallback): Cancelable {
        return performIssuesRequest(callback)
    }

    /**
     * Both authenticate variants send their argument unchanged as the Authorization header value.
     */
    private fun performAuthenticateRequest(authorizationHeader: String, callback: DistributionServiceCallback): Cancelable {
        val download = getUrlDownloadForPath("authenticate/")
        download.setRequestHeader("Authorization", authorizationHeader)
        // Accept every response regardless of status, method and headers
        download.setResponseInterceptor { _, _, _ -> true }
        configureCallback(download, callback)
        downloadQueue.queueDownload(download)
        return download
    }

    private fun performIssuesRequest(callback: DistributionServiceCallback): Cancelable {
        // Parsed as "if (url != null) getUrlDownload(url) else (null ?: run {...})", so a
        // configured issues list URL is used as given and the versioned path is the fallback.
        val download = if (editionsIssuesListUrl != null) getUrlDownload(editionsIssuesListUrl) else null ?: run {
            // versionPrefix is joined without a separator, so "v4/" gives
            // "v4/issues_metadata.json".
            val path = String.format(Locale.US, "%sissues_metadata.json", versionPrefix)
            getUrlDownloadForPath(path)
        }
        configureCallback(download, callback)
        downloadQueue.queueDownload(download)
        return download
    }

    /**
     * A full URL is passed with no path, so it bypasses the endpoint template.
     */
    private fun getUrlDownload(url: String): URLDownload {
        return configureUrlDownload(url, downloadQueue, etag, authorization)
    }

    private fun getUrlDownloadForPath(path: String): URLDownload {
        return configureUrlDownload(urlString, path, downloadQueue, etag, authorization)
    }
}
