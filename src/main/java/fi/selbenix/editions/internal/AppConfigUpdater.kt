/*
 * Wraps an AppconfigDownload that is built once at construction and turns its result into a plain
 * success flag for the caller. The constructor first configures UrlProvider with the context and
 * app id. It then reads the appconfig URL and hands it, with the factory, queue, store,
 * preferences and network state, to the download.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider

class AppConfigUpdater(
    context: Context,
    appId: String,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    appconfigStore: AppconfigStore,
    preferences: SharedPreferences,
    networkStateProvider: NetworkStateProvider,
) {
    private val appconfigDownload: AppconfigDownload

    init {
        UrlProvider.configure(context, appId)

        appconfigDownload = AppconfigDownload(
            UrlProvider.appconfigUrl, downloadFactory, downloadQueue,
            appconfigStore, preferences, networkStateProvider)
    }

    /**
     * Every result other than FAILED counts as success, so any non-failed outcome of the ETag
     * download reports true.
     */
    fun updateAppConfig(callback: (success: Boolean) -> Unit) {
        appconfigDownload.download { result ->
            callback(result != EtagDownload.Result.FAILED)
        }
    }
}
