/*
 * Fetches the app configuration from the distribution service and passes the JSON and its ETag to
 * AppConfigUpdate. syncAppConfig broadcasts start and end sync events and may call
 * onAppSyncCompletedCallback. updateAppconfig reports its outcome only through the Boolean
 * callback it is given. Both entry points choose a preview or a standalone request based on
 * LibraryDeployment.isPreview(). Each request is kept in currentRequests until its callback
 * removes it, so cancelUpdates can cancel any request still in flight.
 */
package fi.selbenix.maggio.library.service

import android.content.Context

import com.google.gson.Gson

import fi.joroistenlehti.R
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.io.DistributionServiceHelper.DistributionServiceCallback
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.preview.util.AuthorUtils

import java.nio.charset.Charset
import java.util.HashSet

public class AppConfigUpdater(
    private val context: Context,
    private val appId: String,
    private val distributionServiceProvider: DistributionServiceProvider,
    private val userProfile: UserProfile,
    private val onAppSyncCompletedCallback: () -> Unit,
    private val syncBroadcaster: SyncBroadcaster,
    private val appConfigUpdate: AppConfigUpdate
) {

    /**
     * Requests started by this updater; each callback removes its finished download, and
     * cancelUpdates empties the set.
     */
    private val currentRequests: HashSet<Cancelable> = HashSet()

    /**
     * A 200 response with a body is stored through setAppConfig, which reports the result through
     * the callback. A 304 counts as success and leaves the stored config untouched, because the
     * stored ETag was given to the service. Anything else counts as failure, including a 200 with
     * zero bytes.
     */
    private fun onSyncAppConfigRequestCompleted(download: URLDownload, callback: (Boolean) -> Unit) {
        val statusCode = download.getHttpStatusCode()
        if (statusCode == 200 && download.getDownloadedBytes().isNotEmpty()) {
            val json = String(download.getDownloadedBytes(), Charset.forName("UTF-8"))
            val etag = download.getResponseHeader("ETag")
            appConfigUpdate.setAppConfig(json, etag, callback)
        } else if (statusCode == 304) {
            Log.info("appconfig not modified")
            callback(true)
        } else {
            Log.warn("unexpected status code from appconfig: $statusCode")
            callback(false)
        }
    }

    private fun syncPreviewAppConfig() {
        syncBroadcaster.broadcastStartSync(SyncBroadcaster.SYNC_TYPE_APP_CONFIG)

        val existingAppConfig = userProfile.appConfig
        // In preview mode, an unset preview id is seeded from the stored config's serverName and
        // richieAppId. This lets a preview id saved by an earlier sync be reused.
        if (LibraryDeployment.isPreview() && existingAppConfig != null) {
            if (AuthorUtils.previewId == null) {
                AuthorUtils.previewId = existingAppConfig.serverName
                AuthorUtils.richieAppId = existingAppConfig.richieAppId
            }
        }

        val as_appId = AuthorUtils.previewId
        // Without a preview id no request is made: the sync ends as failed and the completion
        // callback is not called.
        if (as_appId == null) {
            syncBroadcaster.broadcastEndSync(SyncBroadcaster.SYNC_TYPE_APP_CONFIG, false)
            return
        }

        val service = distributionServiceProvider.newPublicService(userProfile.appConfigETag)
        val buildVersion = Librarian.getBuildVersion(context)
        Log.debug("previewIdentifier: $as_appId, buildVersion: $buildVersion")
        val cancellable = service.performGetPreviewAppConfigRequest(as_appId, buildVersion, object : DistributionServiceCallback {
            override fun onRequestFinished(download: URLDownload, success: Boolean, error: Exception?) {
                currentRequests.remove(download)
                // A failed or cancelled request ends the sync as failed and skips the completion
                // callback.
                if (!success || download.isCanceled()) {
                    syncBroadcaster.broadcastEndSync(SyncBroadcaster.SYNC_TYPE_APP_CONFIG, false)
                    return
                }
                onSyncAppConfigRequestCompleted(download) { appConfigSuccess ->
                    syncBroadcaster.broadcastEndSync(SyncBroadcaster.SYNC_TYPE_APP_CONFIG, appConfigSuccess)
                    // If the config could not be stored, the mode is preview and a status code
                    // other than 0 was received, a bare config is written with only the preview
                    // ids. This keeps the preview identity and then signals completion. A failure
                    // with status 0 ends without calling the completion callback.
                    if (!appConfigSuccess && LibraryDeployment.isPreview() && download.getHttpStatusCode() != 0) {
                        val appConfig = AppConfig()
                        appConfig.serverName = AuthorUtils.previewId
                        appConfig.richieAppId = AuthorUtils.richieAppId
                        val json = Gson().toJson(appConfig)
                        appConfigUpdate.setAppConfig(json, null) {
                            onAppSyncCompletedCallback()
                        }
                    } else if (appConfigSuccess) {
                        onAppSyncCompletedCallback()
                    }
                }
            }
        }, context.getResources().getString(R.string.device_type))
        currentRequests.add(cancellable)
    }

    /**
     * Unlike the preview path, this path reports the HTTP status code with the end-sync broadcast.
     * It also calls the completion callback whenever the response reached the config handling
     * step, even when storing failed.
     */
    private fun syncStandaloneAppConfig() {
        syncBroadcaster.broadcastStartSync(SyncBroadcaster.SYNC_TYPE_APP_CONFIG)
        val service = distributionServiceProvider.newPublicService(userProfile.appConfigETag)
        val as_appId = this.appId
        val buildVersion = Librarian.getBuildVersion(context)
        val clientVersion = Librarian.getClientVersion(context)
        val deviceType = context.getResources().getString(R.string.device_type)
        Log.debug("appId: $as_appId, buildVersion: $buildVersion, clientVersion: $clientVersion, deviceType: $deviceType")
        val cancellable = service.performGetAppConfigRequest(as_appId, clientVersion, buildVersion, deviceType, object : DistributionServiceCallback {
            override fun onRequestFinished(download: URLDownload, success: Boolean, error: Exception?) {
                currentRequests.remove(download)
                // A failed or cancelled request ends the sync with its status code and skips the
                // completion callback.
                if (!success || download.isCanceled()) {
                    syncBroadcaster.broadcastEndSync(SyncBroadcaster.SYNC_TYPE_APP_CONFIG, false, download.getHttpStatusCode())
                    return
                }
                onSyncAppConfigRequestCompleted(download) { appConfigSuccess ->
                    syncBroadcaster.broadcastEndSync(SyncBroadcaster.SYNC_TYPE_APP_CONFIG, appConfigSuccess, download.getHttpStatusCode())
                    onAppSyncCompletedCallback()
                }
            }
        })
        currentRequests.add(cancellable)
    }

    /**
     * No sync broadcasts are sent on this path. The preview id is not seeded from the stored
     * config here, so it stays null until a sync sets it, and the callback then gets false.
     */
    private fun updatePreviewAppConfig(callback: (Boolean) -> Unit) {
        val as_appId = AuthorUtils.previewId
        if (as_appId == null) {
            callback(false)
            return
        }
        val service = distributionServiceProvider.newPublicService(userProfile.appConfigETag)
        val buildVersion = Librarian.getBuildVersion(context)
        val appConfigCallback = distributionServiceCallbackWithUpdateCallback(callback)
        val cancellable = service.performGetPreviewAppConfigRequest(
            as_appId,
            buildVersion,
            appConfigCallback,
            context.getResources().getString(R.string.device_type)
        )
        currentRequests.add(cancellable)
    }

    /**
     * Sends the same request as the standalone sync, but reports its outcome only through the
     * callback.
     */
    private fun updateStandaloneAppConfig(callback: (Boolean) -> Unit) {
        val service = distributionServiceProvider.newPublicService(userProfile.appConfigETag)
        val as_appId = this.appId
        val buildVersion = Librarian.getBuildVersion(context)
        val clientVersion = Librarian.getClientVersion(context)
        val deviceType = context.getResources().getString(R.string.device_type)
        val appConfigCallback = distributionServiceCallbackWithUpdateCallback(callback)
        val cancellable = service.performGetAppConfigRequest(as_appId, clientVersion, buildVersion, deviceType, appConfigCallback)
        currentRequests.add(cancellable)
    }

    /**
     * Cancels every tracked request, then forgets them all, so a second call does nothing.
     */
    fun cancelUpdates() {
        for (cancellable in currentRequests) {
            cancellable.cancel()
        }
        currentRequests.clear()
    }

    fun syncAppConfig() {
        if (LibraryDeployment.isPreview()) syncPreviewAppConfig() else syncStandaloneAppConfig()
    }

    fun updateAppconfig(callback: (Boolean) -> Unit) {
        if (LibraryDeployment.isPreview()) updatePreviewAppConfig(callback) else updateStandaloneAppConfig(callback)
    }

    /**
     * Stricter than onSyncAppConfigRequestCompleted: any response other than a 200 with a body
     * yields false. For example, a 304 reports false here, while the sync path treats it as
     * success.
     */
    private fun distributionServiceCallbackWithUpdateCallback(callback: (Boolean) -> Unit): DistributionServiceCallback {
        return object : DistributionServiceCallback {
            override fun onRequestFinished(download: URLDownload, success: Boolean, error: Exception?) {
                currentRequests.remove(download)
                val statusCode = download.getHttpStatusCode()
                if (!success || download.isCanceled() || statusCode != 200 || download.getDownloadedBytes().isEmpty()) {
                    callback(false)
                    return
                }

                val json = String(download.getDownloadedBytes(), Charset.forName("UTF-8"))
                val etag = download.getResponseHeader("ETag")
                // setAppConfig calls the caller's callback once the config has been stored.
                appConfigUpdate.setAppConfig(json, etag, callback)
            }
        }
    }
}
