/*
 * Builds the HTTPS address of the app configuration endpoint, with query parameters taken from the
 * app id and the package info. configure must run before appconfigUrl is first read, or the
 * lateinit fields throw. The URL is built once, so later configure calls don't change it.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.net.Uri
import fi.selbenix.common.R
import java.net.URL

object UrlProvider {
    internal lateinit var appIdentifier: String
    internal lateinit var clientVersion: String
    internal lateinit var versionCode: String
    internal lateinit var deviceType: String

    val appconfigUrl: URL by lazy {
        val url = Uri.Builder().run {
            scheme("https")
            authority("appdata.selbenix.fi")
            appendPath("config")
            appendPath("v1")
            appendQueryParameter("bundle_identifier", appIdentifier)
            appendQueryParameter("client_version", clientVersion)
            appendQueryParameter("build_version", versionCode)
            appendQueryParameter("device_type", deviceType)
            build()
        }

        URL(url.toString())
    }

    fun configure(context: Context, appId: String) {
        appIdentifier = appId
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // versionCode feeds build_version, while versionName feeds client_version.
        versionCode = packageInfo.versionCode.toString()
        clientVersion = packageInfo.versionName
        deviceType = context.getString(R.string.richiecommon_device_type)
    }
}
