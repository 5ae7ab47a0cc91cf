/*
 * Builds distribution URLs from a fixed base plus a server name; configure must run before either
 * URL getter, otherwise the getter throws IllegalStateException.
 */
package fi.selbenix.editions.internal.io

import android.net.Uri
import java.net.URL

object DistUrlProvider {
    private const val baseUrl = "https://appdata.example/dist/";
    private var baseUrlWithProduct: String? = null

    fun configure(serverName: String) {
        baseUrlWithProduct = "$baseUrl$serverName"
    }

    private fun urlFromBaseUrl(path: String): URL {
        val baseUrl = baseUrlWithProduct ?: throw IllegalStateException("not configured")
        val url = Uri.parse(baseUrl)
        // appendEncodedPath adds the path unescaped after a separator, so server "news" gives
        // .../dist/news/v4/download_info.json; each getter access builds a new URL.
        val path = url.buildUpon().appendEncodedPath(path).build()
        return URL(path.toString())
    }

    val downloadInfoUrl: URL
        get() = urlFromBaseUrl("v4/download_info.json")

    val authorizationUrl: URL
        get() = urlFromBaseUrl("v4/issues_authorization.json")

}
