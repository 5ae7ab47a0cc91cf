/*
 * Builds and queues HTTP downloads for app configuration, authentication and the issues list
 * against one distribution endpoint. Each public request method makes an in-memory download
 * through the queue's factory and adds the optional ETag and Authorization headers given at
 * construction. It then attaches a listener that forwards completion to the caller's callback,
 * queues the download and returns it so the caller can cancel. Relative paths are joined to the
 * endpoint resolved from the server name, while the issues list may instead come from a full URL.
 */
package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.util.Locale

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

    /**
     * Both authenticate variants pass their string unchanged as the Authorization header, so the
     * caller supplies the complete header value, scheme included.
     */
    fun performAuthenticateRequestWithAuthorizationHeader(authorizationHeader: String, callback: DistributionServiceCallback): Cancelable {
        return performAuthenticateRequest(authorizationHeader, callback)
    }

    fun performAuthenticateRequestWithBasicAuthorization(basicAuthorization: String, callback: DistributionServiceCallback): Cancelable {
        return performAuthenticateRequest(basicAuthorization, callback)
    }

    fun performGetIssuesAnonymousRequest(callback: DistributionServiceCallback): Cancelable {
        return performIssuesRequest(callback)
    }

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
        // The else branch parses as null ?: run, so a set editionsIssuesListUrl is fetched as a
        // full URL. Otherwise the path is versionPrefix plus issues_metadata.json under the
        // endpoint; "v4/" gives "v4/issues_metadata.json".
        val download = if (editionsIssuesListUrl != null) getUrlDownload(editionsIssuesListUrl) else null ?: run {
            val path = String.format(Locale.US, "%sissues_metadata.json", versionPrefix)
            getUrlDownloadForPath(path)
        }
        configureCallback(download, callback)
        downloadQueue.queueDownload(download)
        return download
    }

    private fun getUrlDownload(url: String): URLDownload {
        return configureUrlDownload(url, downloadQueue, etag, authorization)
    }

    private fun getUrlDownloadForPath(path: String): URLDownload {
        return configureUrlDownload(urlString, path, downloadQueue, etag, authorization)
    }
}

fun appConfigPath(bundleIdentifier: String,
    clientVersion: String,
    buildVersion: String,
    deviceType: String): String {

    return "?bundle_identifier=$bundleIdentifier&client_version=$clientVersion&build_version=$buildVersion&device_type=$deviceType"
}

fun previewAppConfigPath(bundleIdentifier: String,
                         buildVersion: String,
                         deviceType: String): String {

    return "?preview_identifier=$bundleIdentifier&build_version=$buildVersion&device_type=$deviceType"
}

private fun appendPathToURL(endpoint: String?, path: String): String {
    if (!endpoint.isNullOrEmpty()) {
        if (endpoint[endpoint.length - 1] == '/') {
            return "$endpoint$path"
        } else {
            return "$endpoint/$path"
        }
    } else {
        return "/$path"
    }
}

fun configureDownload(url: URL,
                      downloadQueue: IUrlDownloadQueue,
                      etag: String? = null,
                      authorization: String? = null): URLDownload {

    val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
    download.readTimeout = 60000
    // If-None-Match lets the server answer an unchanged resource with 304 Not Modified, under HTTP
    // conditional request rules.
    etag?.let { download.setRequestHeader("If-None-Match", it) }
    authorization?.let { download.setRequestHeader("Authorization", it) }

    return download
}

fun configureUrlDownload(baseUrl: String,
                         path: String,
                         downloadQueue: IUrlDownloadQueue,
                         etag: String? = null,
                         authorization: String? = null): URLDownload = configureDownload(
        url = appendPathToURL(baseUrl, path).urlFromString,
        downloadQueue = downloadQueue,
        etag = etag,
        authorization = authorization
)

fun configureUrlDownload(
    url: String,
    downloadQueue: IUrlDownloadQueue,
    etag: String? = null,
    authorization: String? = null): URLDownload = configureDownload(
        url = url.urlFromString,
        downloadQueue = downloadQueue,
        etag = etag,
        authorization = authorization
)

/**
 * checkNotNull throws IllegalStateException with "Invalid URL." when the string cannot be turned
 * into a URL.
 */
private val String.urlFromString: URL
    get() = checkNotNull(URLDownload.getUrlFromString(this)) { "Invalid URL." }

internal fun configureCallback(download: URLDownload,
                      callback: DistributionServiceHelper.DistributionServiceCallback) {

    // The listener forwards the completed download, the success flag and the error unchanged to
    // the callback.
    download.setListener(
        object : URLDownload.Listener() {
            override fun onCompletion(completedDownload: URLDownload, success: Boolean, error: Exception?) {
                callback.onRequestFinished(completedDownload, success, error)
            }
        }
    )
}

/*
    Endpoints that are not full http(s) URLs are inserted into the given format.
 */
internal fun String?.formatEndpoint(format: String): String? =
    if (this?.startsWith("http://") == true || this?.startsWith("https://") == true) this else format.format(Locale.ENGLISH, this)
