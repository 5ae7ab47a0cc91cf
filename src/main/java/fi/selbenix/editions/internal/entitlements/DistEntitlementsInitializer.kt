/*
 * Builds the entitlements and download-info objects and publishes them through the two holder
 * objects. With entitlements enabled, it creates a DistEntitlementsProvider with an authorization
 * response processor and a request-queue file, stores it, and may start a refresh. That same
 * provider is then the download-info provider's authorization blob source. Whether a content
 * service URL was given decides the download-info endpoint and its URL type.
 */
package fi.selbenix.editions.internal.entitlements

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore
import fi.selbenix.editions.internal.model.NotificationType
import fi.selbenix.editions.internal.model.PublisherDataStore
import fi.selbenix.maggio.reader.model.VariantConfigurator
import java.io.File
import java.net.URL
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * Helper object for entitlements initialization during Maggio configuration.
 */
internal object DistEntitlementsInitializer {
    /**
     * Each call replaces the download-info holder. With entitlementsEnabled false, the
     * entitlements holder is not assigned, and the download-info provider gets no blob source.
     */
    fun configure(
        publisherDataStore: PublisherDataStore?,
        issuesJsonAlertConfigurationStore: IssuesJsonAlertConfigurationStore?,
        httpAuthorizationProvider: () -> String?,
        maggioTokenProvider: () -> String?,
        entitlementsChangeListener: (() -> Unit)?,
        authorizationErrorListener: ((error: String?) -> Unit)?,
        notificationTypeProvider: (() -> NotificationType)?,
        authorizationResponseListener: ((JSONObject) -> Unit)?,
        iapTokenProvider: (() -> String?)?,
        appdataNetworking: IAppdataNetworking,
        jwtProvider: JwtProvider?,
        sharedPreferences: SharedPreferences,
        context: Context,
        mainThreadExecutor: Executor,
        backgroundExecutor: Executor,
        maggioContentService: URL?,
        entitlementsEnabled: Boolean,
    ) {
        val entitlementsProvider = if (entitlementsEnabled) {
            val authorizationServiceUrl = DistUrlProvider.authorizationUrl
            val authorizationProcessor = DistAuthorizationResponseProcessor(
                sharedPreferences,
                publisherDataStore,
                issuesJsonAlertConfigurationStore,
                authorizationResponseListener,
            )
            // Only a path under context.filesDir is built here. The provider receives it as its
            // authorization request queue.
            val authorizationRequestQueue =
                File(context.filesDir, "issues_authorization.json")
            val entitlementsProvider = DistEntitlementsProvider(
                httpAuthorizationProvider,
                maggioTokenProvider,
                entitlementsChangeListener,
                authorizationErrorListener,
                authorizationServiceUrl,
                appdataNetworking,
                jwtProvider,
                authorizationProcessor,
                authorizationRequestQueue,
                mainThreadExecutor,
                backgroundExecutor,
            )
            // Published before the refresh is started, so the holder already has the provider
            // while refreshEntitlements runs.
            DistEntitlementsProviderHolder.distEntitlementsProvider = entitlementsProvider
            // The refresh runs unless the type is ALERT. A null notificationTypeProvider yields
            // null, which is not ALERT, so it refreshes too.
            if (notificationTypeProvider?.invoke() != NotificationType.ALERT) {
                entitlementsProvider.refreshEntitlements()
            }

            entitlementsProvider
        } else {
            null
        }

        // A given maggioContentService is used with type EDITIONS. Otherwise the DistUrlProvider
        // URL is used with type DIST.
        val downloadInfoUrl = maggioContentService ?: DistUrlProvider.downloadInfoUrl
        val editionsDownloadInfoUrlType = if (maggioContentService != null) {
            EditionsDownloadInfoUrlType.EDITIONS
        } else {
            EditionsDownloadInfoUrlType.DIST
        }
        // entitlementsProvider fills the authorizationBlobProvider parameter, so it is null when
        // entitlements are disabled. Variant names are passed in the order VariantConfigurator
        // prioritizes them.
        val maggioDownloadInfoProvider = DistDownloadInfoProvider(
            downloadInfoUrl,
            editionsDownloadInfoUrlType,
            appdataNetworking,
            jwtProvider,
            entitlementsProvider,
            iapTokenProvider,
            VariantConfigurator.buildPrioritizedSupportedVariantsList(context).toTypedArray(),
        )
        DistDownloadInfoProviderHolder.downloadInfoProvider = maggioDownloadInfoProvider
    }
}
