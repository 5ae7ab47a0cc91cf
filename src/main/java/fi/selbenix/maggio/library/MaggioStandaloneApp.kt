/*
 * Boots the standalone reader app. The constructor sets up the shared networking, Fetch, the dist
 * service and the app config updater, and then starts a launch built as a chain of RxJava Singles,
 * each step writing progress to the launch log listener. Only one chain is held at a time, in
 * launchDisposable; starting again disposes the old chain, which also unregisters a sync receiver
 * that is still waiting. The first launch that gets through initApp configures the process-wide
 * holders for ads, the reader, entitlements, analytics, paywall, news and notifications, and
 * isAppInitialized stops a retried launch from doing this twice. The user token and the optional
 * news Cronet engine are bundled into a launch result and handled on the UI scheduler, and the
 * internal helpers at the end configure Picasso, the paywall HTML, the offline article cacher and
 * the refresh after launch.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import fi.joroistenlehti.R
import fi.selbenix.ads.CustomWebViewUserAgentHolder
import fi.selbenix.ads.NormalClock
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.UrlDownloadQueueSettings
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.entitlements.DistEntitlementsInitializer
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.internal.service.injectEnableCrosswords
import fi.selbenix.maggio.library.ads.configureBannerAdProviders
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.EditionsScreenIdUpdatingAnalytics
import fi.selbenix.maggio.library.analytics.EventIdDecorator
import fi.selbenix.maggio.library.analytics.IapAnalyticsInjector
import fi.selbenix.maggio.library.analytics.IssueDownloadEventListener
import fi.selbenix.maggio.library.analytics.LibraryAnalyticsEventLogger
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.bookshelflist.ListAPI
import fi.selbenix.maggio.library.bookshelflist.ListAPICache
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPIParser
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.entitlements.EditionsIssueMetadataEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.createLoggers
import fi.selbenix.maggio.library.event.registerFirstLaunchIfNeeded
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.model.AppInfoProvider
import fi.selbenix.maggio.library.model.AppInfoProviderHolder
import fi.selbenix.maggio.library.model.PrivacyPolicyConsentHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.configurePrivacyPolicyConsent
import fi.selbenix.maggio.library.n3k.ConfigSelector
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.TypefaceMetrics
import fi.selbenix.maggio.library.news.ArticlesHttpPrecacher
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.MergeAssetAccess
import fi.selbenix.maggio.library.news.MergeCallerFactory
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsArticlesSwiperContentProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsFeedFrontImagesSizeCalculator
import fi.selbenix.maggio.library.news.NewsFeedFrontImagesStore
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsFeedsUpdater
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.OfflineEnabledArticlesObserver
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesRelatedFeedsUpdater
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.configureNotificationChannel
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.ExternalUserIdAndUsernameAnalytics
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.maggio.library.service.AppConfigUpdaterHolder
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi
import fi.selbenix.maggio.library.util.FetchHolder
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.maggio.library.util.PromiseDownloaderHolder
import fi.selbenix.maggio.library.util.injectPreplacedAdsMode
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.BehaviorSubject
import java.io.File
import java.net.URL
import org.chromium.net.CronetEngine

/**
 * Runs the launch of the standalone app in the order of [LaunchCompletedSteps]: sync the app
 * config, init the app, refresh entitlements, get the analytics user token, ensure the Firebase id,
 * download the asset pack and report ready. A failed step reports its [LaunchError] code and the
 * launch is retried.
 */
class MaggioStandaloneApp(
    internal val application: Application,
    internal val userProfile: UserProfile,
    private val notificationsManager: NotificationsManager,
) {
    /**
     * errorCode holds the same kind of LaunchError code that the launch steps put in their
     * exception messages.
     */
    interface AppLaunchListener {
        fun onAppInitializationFailed(errorCode: String)
        fun onAppReadyToLaunch()
    }

    /**
     * Null until setAppLaunchListener is called; passing null clears it again.
     */
    internal var appLaunchListener: AppLaunchListener? = null
        private set

    /**
     * Every step writes its progress text here, along with its LaunchCompletedSteps value once it
     * finishes.
     */
    internal val launchLogListener: AppLaunchLogListener = MaggioLaunchLogListenerHolder
    internal val assetPackDownloader = AssetPackDownloader()
    /**
     * Main-looper handler for timed launch work; startAppConfigSync removes everything posted on
     * it, including the timed app config wait that syncAppConfig posts.
     */
    internal val assetPackDownloadRetryHandler = Handler(Looper.getMainLooper())
    internal val remoteDataUpdateCoordinator = RemoteDataUpdateCoordinator()
    internal val updateNewsFeedsNotifier = UpdateNewsFeedsNotifier

    /**
     * One preferences store handed to the Firebase token listener, the feed updater, entitlements,
     * analytics and other parts, so they read and write the same values.
     */
    private val preferences = AndroidVersionUtils.legacyPreferences(application)
    private val localBroadcastManager = LocalBroadcastManager.getInstance(application)
    /**
     * Made once per app object and shared by every networking client configured below, from Fetch
     * and the dist service to notification requests.
     */
    private val appdataNetworking: IAppdataNetworking = AppdataNetworkingPrivateApi.createAppdataNetworking(application)
    private val firebaseTokenUpdateListener = FirebaseTokenUpdateListener(preferences)
    private val newsFeedsUpdater = NewsFeedsUpdater(userProfile, preferences)
    /**
     * Set only when the news config has a remote articles base URL.
     */
    private var articlesHttpPrecacher: ArticlesHttpPrecacher? = null
    /**
     * Set only when a saved articles list is configured.
     */
    private var savedArticlesRelatedFeedsUpdater: SavedArticlesRelatedFeedsUpdater? = null
    // The consent keeps its listeners weakly.
    private val analyticsConsentListener = MaggioStandaloneAppAnalyticsConsentListener()
    /**
     * The launch chain now running; continueLaunch disposes it before assigning a new one, so a
     * new launch replaces the old one.
     */
    private var launchDisposable: Disposable? = null
    /**
     * Set only after initApp returns without throwing; a throw leaves it false, so the retried
     * launch runs initApp again.
     */
    private var isAppInitialized = false

    init {
        // The app config sync needs networking, the dist service and the asset pack downloader.
        AppdataNetworkingHolder.configure(appdataNetworking)
        // Persistent data goes under files/fetch, cached data under cache/fetch, and all requests
        // go through the shared networking.
        FetchHolder.fetch = Fetch(File(application.filesDir, "fetch"), File(application.cacheDir, "fetch"), appdataNetworking)
        // The lambdas read userProfile on every call, so the authorization, server name and issue
        // list URL from a later app config sync are used without configuring again; a missing
        // authorization is sent as an empty string.
        DistributionServiceProvider.configure(
            issuesEtagStore = userProfile.issuesEtagStore,
            authProvider = { userProfile.authorization ?: "" },
            serverNameProvider = { userProfile.appConfig?.serverName },
            downloadQueue = appdataNetworking,
            serviceEndpoint = "",
            editionsIssueListUrlProvider = { userProfile.appConfig?.editionsIssueListUrl }
        )
        AppConfigUpdate.configure(application, assetPackDownloader)
        // Constructing the app starts the first launch; no separate start call is needed.
        startAppConfigSync()
    }

    fun setAppLaunchListener(appLaunchListener: AppLaunchListener?) {
        this.appLaunchListener = appLaunchListener
    }

    /**
     * Starts the launch from its first step, dropping a pending retry or launch.
     */
    fun startAppConfigSync() {
        // Drops a wait or retry left over from an earlier attempt, so its timer does not fire
        // during the new launch.
        assetPackDownloadRetryHandler.removeCallbacksAndMessages(null)
        continueLaunch()
    }

    internal fun continueLaunch() {
        // Disposing the old chain runs its cancel action, which unregisters the receiver of a
        // syncAppConfig that is still waiting for its broadcast.
        launchDisposable?.dispose()
        // The steps run strictly one after another. The user token from getUserToken is carried
        // past ensureFirebaseId and downloadAssetPack by mapping their results back to it, and it
        // is paired with the engine at the end. The first error skips every remaining step and
        // goes to the retry handler.
        launchDisposable = syncAppConfig()
            .flatMap { initAppIfNeeded() }
            .flatMap { refreshEntitlements() }
            .flatMap { getUserToken() }
            .flatMap { userToken -> ensureFirebaseId().map { userToken } }
            .flatMap { userToken -> downloadAssetPack().map { userToken } }
            .flatMap { userToken -> newsCronetEngine().map { MaggioStandaloneAppLaunchResult(userToken, it.value) } }
            .observeOn(UiScheduler.scheduler)
            .subscribe({ MaggioStandaloneAppLaunchReady(this)(it) }, { MaggioStandaloneAppLaunchRetry(this)(it) })
    }

    /**
     * Completes when the app config sync ends with an app config stored. It can also end sooner
     * through the timed wait when a config was stored before. Otherwise it fails with the
     * APP_CONFIG_404 or APP_CONFIG code.
     */
    private fun syncAppConfig(): Single<Unit> = Single.create<Unit> { emitter ->
        launchLogListener.onLogChanged("Syncing app config")
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Other kinds of sync send the same end action; only the app config sync ends this
                // wait.
                if (intent.getIntExtra(SyncBroadcaster.EXTRA_SYNC_TYPE, 0) != SyncBroadcaster.SYNC_TYPE_APP_CONFIG) {
                    return
                }
                // Unregistered on the first matching broadcast, so a later sync leaves this
                // finished emitter alone.
                localBroadcastManager.unregisterReceiver(this)
                // A failed sync still launches with an app config stored earlier.
                if (userProfile.hasAppConfig()) {
                    completeEmitter(this@MaggioStandaloneApp, emitter)
                } else if (intent.getIntExtra(SyncBroadcaster.EXTRA_SYNC_CODE, 0) == 404) {
                    launchLogListener.onLogChanged("Syncing app config, not found!")
                    emitter.onError(Exception(LaunchError.APP_CONFIG_404.code))
                } else {
                    launchLogListener.onLogChanged("Syncing app config, failed!")
                    emitter.onError(Exception(LaunchError.APP_CONFIG.code))
                }
            }
        }
        // Registered before the sync is started, so an end broadcast sent right away is not
        // missed.
        localBroadcastManager.registerReceiver(receiver, IntentFilter(SyncBroadcaster.ACTION_SYNC_END))
        // If the chain is disposed before a broadcast comes, this removes the receiver.
        emitter.setCancellable { localBroadcastManager.unregisterReceiver(receiver) }
        AppConfigUpdaterHolder.appConfigUpdater().syncAppConfig()
        // With an app config stored earlier, the launch waits for the sync only this long.
        if (userProfile.hasAppConfig()) {
            // The posted runnable gets this emitter. It sits on the handler that
            // startAppConfigSync clears, so a new launch drops it.
            assetPackDownloadRetryHandler.postDelayed(MaggioStandaloneAppDispatchRunnable(this, emitter, 0), APP_CONFIG_REQUEST_WAIT_TIME)
        }
    }

    private fun initAppIfNeeded(): Single<Unit> {
        if (isAppInitialized) {
            return Single.just(Unit)
        }
        // Waits for both the advertising id and the app set id, then runs initApp on the UI
        // scheduler, so all the global configuration happens on the main thread.
        return Single.zip(
            AdvertisingIdentifierProvider.advertisingIdentifier(application),
            AppSetIdProvider.appSetIdentifier(application),
            { advertisingInfo: AdvertisingInfo, appSetInfo: AppSetInfo -> Pair(advertisingInfo, appSetInfo) }
        )
            .observeOn(UiScheduler.scheduler)
            .map { (advertisingInfo, appSetInfo) ->
                initApp(advertisingInfo, appSetInfo)
                // Set only after initApp finishes, so a throw inside it leaves the flag false.
                isAppInitialized = true
                launchLogListener.onLogChanged("Initializing app, done!")
                launchLogListener.onStepCompleted(LaunchCompletedSteps.INIT_APP.value)
            }
    }

    /**
     * Joins every part of the app to the running program, from the synced app config.
     */
    private fun initApp(advertisingInfo: AdvertisingInfo, appSetInfo: AppSetInfo) {
        launchLogListener.onLogChanged("Initializing app")
        val appConfig = userProfile.appConfig
        // The ad manager below needs the Richie app id, so a config without one fails the launch
        // with the APP_CONFIG code before anything global is configured.
        if (appConfig == null || !appConfig.hasRichieAppId()) {
            throw Exception(LaunchError.APP_CONFIG.code)
        }
        val context: Context = application

        // Networking and web views
        NativeRequestQueueProvider.configure(context)
        PromiseDownloaderHolder.configure(appdataNetworking)
        CustomWebViewUserAgentHolder.INSTANCE.configureCustomWebViewUserAgent(
            context,
            Librarian.getClientVersion(context),
            context.packageManager.getApplicationLabel(context.applicationInfo).toString(),
            Librarian.getClientVersion(context)
        )
        // Only when the config has a library tint color; the color is resolved for the current
        // theme.
        appConfig.colorsConfiguration?.libraryTintColor?.let {
            CommonIntentLauncher.configureCommonIntentLauncher(it.colorForCurrentTheme(context))
        }
        AppInstallIdentifier.provider = AppInstallIdentifier(preferences)

        // Ads, the reader and the issue downloader
        val adManager = AdsPrivateApi.createAdManager(application, appConfig.richieAppId, userProfile.storageLocation(), appdataNetworking)
        // Configured before ensureMaggio, which reads the ad manager from this holder when it has
        // to create the reader.
        AdManagerHolder.configure(adManager)
        ensureMaggio()
        injectPreplacedAdsMode(Maggio.getInstance(), appConfig.getEpaperAdPlacementMode() == EpaperAdPlacementMode.DYNAMIC)
        injectEnableCrosswords(Maggio.getInstance(), appConfig.enableCrosswords ?: false)
        // A missing issue catalog fails the launch with the UNKNOWN code, because the downloader
        // and the event writer below both need it.
        val issueCatalog = IssueCatalogHolder.issueCatalog ?: throw Exception(LaunchError.UNKNOWN.code)
        IssueDownloader.INSTANCE.configure(
            context,
            userProfile.storageLocation(),
            issueCatalog,
            object : IssueDownloader.ConfigProvider {
                override fun isDebug(): Boolean = false
                override fun isPreview(): Boolean = LibraryDeployment.isPreview()
                override fun dataEncryptionIv(): String? = userProfile.appConfig?.iv
                override fun dataEncryptionKey(): String? = userProfile.appConfig?.key
                override fun issueMaxZoomFactor(): Float = userProfile.zoomFactor
            },
            IssueDownloadEventListener(),
            MaggioStandaloneAppDownloadCallbacks.INSTANCE,
            { ensureMaggio() }
        )

        // Dist services and entitlements
        appConfig.serverName?.let { DistUrlProvider.configure(serverName = it) }
        ProductAccessInformationProvider.INSTANCE.configure(context)
        UserProfilePurchasedProductsGateway.configure(userProfile)
        // The worker provider is created only when the config names a worker URL; its state is
        // kept in entitlements_worker.json.
        appConfig.entitlementsWorkerUrl?.let { url ->
            EntitlementsWorkerEntitlementsProviderHolder.configure(
                URL(url), appdataNetworking, userProfile, preferences, File(context.filesDir, "entitlements_worker.json")
            )
        }
        val iapProducts = appConfig.paywallConfiguration?.iapProducts
        val iapVerifyUrl = appConfig.iapVerifyUrl
        // IAP verification needs both the verify URL and the product list; without either it stays
        // unconfigured, which later code checks through isConfigured.
        if (iapVerifyUrl != null && iapProducts != null) {
            IapVerifyEntitlementsProviderHolder.configure(
                URL(iapVerifyUrl), appdataNetworking, iapProducts, UserProfilePurchasedProductsGateway, File(context.filesDir, "iap_verify.json")
            )
        }
        // The tokens and the authorization are read through lambdas each time they are used. A
        // change in entitlements clears the stored authorization, and the value passed to the
        // authorization error listener is stored as the token authorization. Dist entitlements are
        // switched on only when the config has a server name.
        DistEntitlementsInitializer.configure(
            publisherDataStore = userProfile.publisherDataStore,
            issuesJsonAlertConfigurationStore = userProfile.issuesJsonAlertConfigurationStore,
            httpAuthorizationProvider = { userProfile.authorization },
            maggioTokenProvider = { userProfile.maggioToken },
            entitlementsChangeListener = { userProfile.clearAuthorization() },
            authorizationErrorListener = { userProfile.setTokenAuthorization(it) },
            notificationTypeProvider = MaggioStandaloneAppNotificationTypeProvider,
            authorizationResponseListener = null,
            iapTokenProvider = MaggioStandaloneAppSignedTokenProvider,
            appdataNetworking = appdataNetworking,
            jwtProvider = jwtProvider(),
            sharedPreferences = preferences,
            context = context,
            mainThreadExecutor = UiThreadExecutor,
            backgroundExecutor = ExecutorPool.fsExecutor,
            maggioContentService = appConfig.getEditionsIssueMetadataUrl(),
            entitlementsEnabled = appConfig.serverName != null
        )
        // When both exist, the dist provider is registered to receive access updates from the
        // worker provider.
        DistEntitlementsProviderHolder.distEntitlementsProvider?.let { EntitlementsWorkerEntitlementsProviderHolder.nullableEntitlementsWorkerEntitlementsProvider()?.addAccessInformationUpdatesListener(it) }
        // Providers that are not configured drop out. The issue metadata provider is always added,
        // so the list is never empty. The order is worker, IAP verify, dist, then issue metadata.
        val entitlementsProviders = listOfNotNull(
            EntitlementsWorkerEntitlementsProviderHolder.nullableEntitlementsWorkerEntitlementsProvider(),
            if (IapVerifyEntitlementsProviderHolder.isConfigured) IapVerifyEntitlementsProviderHolder.iapVerifyEntitlementsProvider else null,
            DistEntitlementsProviderHolder.distEntitlementsProvider,
            EditionsIssueMetadataEntitlementsProvider(null),
        )
        MultiEntitlementsProviderHolder.configure(entitlementsProviders)
        val multiEntitlementsProvider = MultiEntitlementsProviderHolder.getMultiEntitlementsProvider()
        // Each identifier is null when the config has no IAP products.
        PurchaseManagerProvider.configure(
            singleProductIdentifier = iapProducts?.singleProductIdentifier,
            bundleProductIdentifier = iapProducts?.bundleProduct,
            subscriptionProductIdentifiers = iapProducts?.subscriptionProducts?.map { it.identifier }?.toTypedArray(),
        )
        val loginStateProvider = LoginStateProvider()
        Provider.loginStateProvider.set(loginStateProvider)

        // Privacy policy, analytics and ads
        configurePrivacyPolicyConsent(
            appConfig.privacyPolicyConfiguration, appConfig.externalCmpConfig, context, preferences, PrivacyPolicyConsentHolder
        )
        // The listener is added only when a consent was configured.
        PrivacyPolicyConsentHolder.privacyPolicyConsent?.addListener(analyticsConsentListener)
        // The consent is handed over as a lambda, so loggers see the consent as it stands when
        // they log, not as it was at this point.
        val loggers = createLoggers(
            context,
            advertisingInfo,
            appSetInfo,
            userProfile.httpAnalyticsConfiguration,
            appdataNetworking,
            UserAgent.INSTANCE.getUserAgent(context),
            { PrivacyPolicyConsentHolder.privacyPolicyConsent },
            MaggioStandaloneAppUrlDecoratorConfigurer
        )
        // The same coordinator is given to LibraryAnalytics and also receives screen changes from
        // the tracker.
        val screenIdCoordinator = ScreenIdCoordinator()
        LibraryAnalytics.configure(loggers, AnalyticsSessionIdCoordinator(), EventIdDecorator, screenIdCoordinator)
        ScreenTrackerHolder.screenTracker.addListener(screenIdCoordinator)
        AnalyticsEventWriter.INSTANCE.configure(
            userProfile.pageViewIncludesDuration,
            EditionsScreenIdUpdatingAnalytics(LibraryAnalyticsEventLogger),
            issueCatalog
        )
        val appInfoProvider = AppInfoProvider(
            { application }, UserAgent.INSTANCE.getUserAgent(context), advertisingInfo.identifier, appSetInfo.identifier,
            advertisingInfo.isLimitTrackingEnabled
        )
        AppInfoProviderHolder.appInfoProvider = appInfoProvider
        ExternalUserIdAndUsernameAnalytics.start(context)
        IapAnalyticsInjector(if (IapVerifyEntitlementsProviderHolder.isConfigured) IapVerifyEntitlementsProviderHolder.iapVerifyEntitlementsProvider else null)
        configureBannerAdProviders(appConfig, PrivacyPolicyConsentHolder.privacyPolicyConsent, context)

        // Paywall and news
        appConfig.paywallConfiguration?.let { paywallConfiguration ->
            NewsPaywallHolder.configure(
                context,
                paywallConfiguration.newsPaywallMeterConfig,
                multiEntitlementsProvider,
                null
            )
        }
        // Uses the paywall configured just above, when the config had a paywall section.
        appInfoProvider.accessLevelAnalytics = AccessLevelAnalytics(multiEntitlementsProvider, NewsPaywallHolder.paywall)
        Provider.tabGroupConfigProvider.set(appConfig)
        Provider.localNewsFeedIdListManager.set(LocalNewsFeedIdListManager(preferences))
        val savedArticlesService = configureSavedArticles(appConfig)
        // An empty Optional when no saved articles list is configured.
        Provider.savedArticlesService.set(Optional(savedArticlesService))
        // A book library controller exists only when the config has a books section.
        Provider.bookLibraryController.set(Optional(appConfig.booksConfig?.let { BookLibraryController() }))
        configureNews(appConfig, savedArticlesService)

        // Notifications and the review prompt
        configureNotificationChannel(
            context,
            context.getString(R.string.default_notification_channel_id),
            context.packageManager.getApplicationLabel(context.applicationInfo).toString(),
            false
        )
        // Configured first, so the requests held back before this point can be sent.
        NotificationRequestHandler.configure(appdataNetworking)
        NotificationRequestHandler.sendDeferredRequests()
        // Null when there is no review prompt config, and registerLaunchEvent then skips the
        // launch count.
        ReviewPromptManager.configuredInstance = appConfig.reviewPromptConfig?.let { ReviewPromptManager(it, preferences) }
    }

    /**
     * The saved articles list of the app config's bookshelf list, kept by the list API.
     */
    private fun configureSavedArticles(appConfig: AppConfig): SavedArticlesService? {
        // Returns null, and leaves the related feeds updater unset, when the config has no
        // bookshelf list.
        val bookshelfListConfig = appConfig.bookshelfListConfig ?: return null
        // Also returns null when the list has no id under the saved key; a list id of abc gives
        // the cache file list_api_abc.json.
        val listId = bookshelfListConfig.listIds[SAVED_ARTICLES_TAB_ID] ?: return null
        // One Gson instance is shared by the parser and the list API.
        val gson = Gson()
        val parser = ListAPIParser(gson)
        val listAPIService = ListAPIService(
            listId,
            SAVED_ARTICLES_PENDING_OPERATIONS_LIMIT,
            ListAPINetworking(ListAPI(bookshelfListConfig.baseUrl, gson, jwtProvider()), URLSingleFactory.make(appdataNetworking), parser),
            parser,
            ListAPICache(File(application.filesDir, "list_api_$listId.json")),
        )
        val savedArticlesService = SavedArticlesService(listAPIService, application)
        // Keeps the feeds related to saved articles following the service's set of articles.
        savedArticlesRelatedFeedsUpdater = SavedArticlesRelatedFeedsUpdater(
            userProfile = userProfile,
            savedArticlesObserver = savedArticlesService.articles,
        )
        return savedArticlesService
    }

    private fun configureNews(appConfig: AppConfig, savedArticlesService: SavedArticlesService?) {
        val context: Context = application
        val displayMetrics = context.resources.displayMetrics
        // The display size in physical pixels, taken once at launch.
        val displayResolution = IntSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
        val screenScale = Helpers.getDisplayDpiScaleCeiled(context)
        val assetsBaseDir = File(context.filesDir, "news").absolutePath
        val tabConfigurations = userProfile.tabConfigurations
        // Fetch is set in the constructor; reaching this point without it makes initApp throw,
        // which fails the launch.
        val fetch = FetchHolder.fetch ?: throw IllegalStateException("Fetch isn't initialized.")
        // Most arguments are lambdas or providers that read userProfile, so they follow later
        // changes to the profile.
        NewsFeedProviderFactoryHolder.configure(
            downloadQueue = appdataNetworking,
            mraidFileProvider = { AdsPrivateApi.getMraidFile(AdManagerHolder.adManager()) },
            assetsBaseDir = assetsBaseDir,
            displayResolution = displayResolution,
            screenScale = screenScale,
            imageStore = NewsFeedFrontImagesStore(File(context.filesDir, "news_front_images").absolutePath),
            networkStateProviderFactory = MaggioStandaloneAppNetworkStateSupplier(NetworkStateProvider(context)),
            offlineDownloadModeProvider = { userProfile.newsOfflineDownloadMode() },
            n3kAssetConfigured = { userProfile.n3kAssetConfigured() },
            newsFeedFrontImagesSizeCalculatorProvider = { feedUrl, tabConfiguration ->
                // Without a tab, the tab showing the feed decides the image size.
                val tab = tabConfiguration ?: tabConfigurations?.find { it.newsFeedConfig?.url == feedUrl }
                NewsFeedFrontImagesSizeCalculator(context, tab ?: TabConfiguration())
            },
            transformer = appConfig.newsConfig?.feedFilterFunctionJs?.let { FeedTransformer(it) },
            feedUrlProvider = MaggioStandaloneAppFeedUrlProvider(tabConfigurations),
            mergeConfigProvider = MaggioStandaloneAppMergeConfigProvider(tabConfigurations),
            newsFeedConfigProvider = MaggioStandaloneAppNewsFeedConfigProvider(tabConfigurations),
            mergeCallerFactory = MergeCallerFactory(
                AssetPackHolder.assetPackObservable.firstOrError().map { MergeAssetAccess.newWithAssetPack(it) },
                Schedulers.computation(),
                URLSingleFactory.make(appdataNetworking),
            ),
            localTabGroupIds = appConfig.tabGroups?.filter { it.type == TabGroupConfig.Type.EDITABLE_FEED }?.map { it.name },
            impressionBeaconPoster = ImpressionBeaconPoster.makeURLDownloading(appdataNetworking),
            appLifecycle = ApplicationLifecycle(application, object : ApplicationLifecycle.Callbacks {
                // Going to the background ends the analytics session, and coming back to the
                // foreground resumes it.
                override fun onAppToBackground() {
                    LibraryAnalytics.endSession()
                }

                override fun onAppToForeground() {
                    LibraryAnalytics.resumeSession()
                }
            }),
            jwtProvider = jwtProvider(),
        )
        NewsArticlesSwiperContentProviderFactoryHolder.configure(userProfile, assetsBaseDir, displayResolution, screenScale, fetch)
        // Without a saved articles service, the set stays empty and toggling an article does
        // nothing.
        val savedArticles = SavedArticles(
            savedArticlesService?.articles ?: CurrentValueObservable(BehaviorSubject.createDefault(emptySet())),
            savedArticlesService?.let { MaggioStandaloneAppSavedArticleToggler(it) } ?: { _: String -> },
        )
        // The 24-hour clock setting is read once, here, since initApp runs only once per process.
        val driverFactory = DriverFactory(
            articleDateFormatter = NewsArticleDateFormatter(DateFormatter(DateFormat.is24HourFormat(context))),
            clock = NormalClock(),
            typefaceMetrics = TypefaceMetrics(),
            savedArticles = savedArticles,
        )
        FeedStylingControllerHolder.setFactory(MaggioStandaloneAppFeedStylingControllerFactory(driverFactory))
        ConfigSelectorHolder.inject(ConfigSelector.makeLive(userProfile))
    }

    /**
     * Maggio.getInstance throws IllegalStateException until the reader is configured. In that case
     * the reader is created with the current ad manager and display. It is called from initApp and
     * from the issue downloader's callback.
     */
    private fun ensureMaggio() {
        try {
            Maggio.getInstance()
        } catch (exception: IllegalStateException) {
            Maggio.configureInstance(AdManagerHolder.adManager(), AndroidVersionUtils.display(application)!!, application)
        }
    }

    /**
     * Starts the refresh of the entitlements that the user's sign-in or purchases give; the launch
     * does not wait for its answer, which the providers report to their listeners.
     */
    private fun refreshEntitlements(): Single<Unit> = Single.fromCallable {
        launchLogListener.onLogChanged("Refreshing entitlements")
        try {
            EntitlementsWorkerEntitlementsProviderHolder.nullableEntitlementsWorkerEntitlementsProvider()?.refreshEntitlements()
            if (IapVerifyEntitlementsProviderHolder.isConfigured) {
                IapVerifyEntitlementsProviderHolder.iapVerifyEntitlementsProvider.verifyEntitlements()
            }
        } catch (exception: Exception) {
            Log.error(exception)
            launchLogListener.onLogChanged("Refreshing entitlements, failed!")
            // Any failure is logged and turned into the ENTITLEMENTS_REFRESH code, matching the
            // codes the other steps throw.
            throw Exception(LaunchError.ENTITLEMENTS_REFRESH.code)
        }
        launchLogListener.onStepCompleted(LaunchCompletedSteps.REFRESH_ENTITLEMENTS.value)
        launchLogListener.onLogChanged("Refreshing entitlements, done!")
    }.subscribeOn(UiScheduler.scheduler)

    private fun getUserToken(): Single<String> = Single.create<String> { emitter ->
        launchLogListener.onLogChanged("Getting user token")
        // GetUserTokenListener is given the emitter; the step ends when the listener signals it.
        AdManagerHolder.adManager().getUserToken(GetUserTokenListener(this, emitter))
    }.subscribeOn(UiScheduler.scheduler)

    /**
     * A failed Firebase id fails the launch. On success, the notification registration is updated
     * before the next step starts.
     */
    private fun ensureFirebaseId(): Single<Unit> = Single.create<Unit> { emitter ->
        firebaseTokenUpdateListener.ensureFirebaseId()
            .success { emitter.onSuccess(Unit) }
            .fail { emitter.onError(it) }
    }.subscribeOn(UiScheduler.scheduler).doOnSuccess { notificationsManager.updateRegistration() }

    private fun downloadAssetPack(): Single<AssetPack> = Single.create<AssetPack> { emitter ->
        launchLogListener.onLogChanged("Downloading asset pack")
        // The action gets the emitter and ends the step; it runs on the UI scheduler.
        DownloadAssetPackAction(this, emitter)()
    }.subscribeOn(UiScheduler.scheduler)

    /**
     * The news article reader and the offline cacher share one Cronet engine; apps without news
     * have none.
     */
    private fun newsCronetEngine(): Single<Optional<CronetEngine>> = Single.fromCallable {
        // The certificate pinning switch is read at this moment, so it has to be set before this
        // step to affect the engine.
        val cronetEngine = if (userProfile.appContainsNews()) {
            CronetFactory.create(application, UrlDownloadQueueSettings.isCertificatePinningDisabled())
        } else {
            null
        }
        Optional(cronetEngine)
    }
        .subscribeOn(Schedulers.io())
        .onErrorReturn { throwable ->
            Log.error(throwable)
            // A failed engine creation is logged and gives an empty Optional, so the launch goes
            // on without Cronet. The result, empty or not, is then published to
            // Provider.newsCronetInstance.
            Optional(null)
        }
        .doOnSuccess { Provider.newsCronetInstance.update(it) }

    /**
     * The worker entitlements provider also serves as the JWT source; the result is null when the
     * holder has no such provider.
     */
    internal fun jwtProvider(): JwtProvider? =
        EntitlementsWorkerEntitlementsProviderHolder.nullableEntitlementsWorkerEntitlementsProvider()

    internal fun setUserTokenInAnalytics(userToken: String) {
        // Does nothing until initApp has stored the app info provider.
        AppInfoProviderHolder.appInfoProvider?.userToken = userToken
    }

    internal fun configurePaywallHtmlProvider() {
        // With no downloaded asset pack, the HTML comes from an empty pack; the MRAID file is
        // looked up again on each use.
        AssetPackHtmlProvider.configure(AssetPackHolder.assetPack ?: AssetPack.noAssetPack()) {
            AdsPrivateApi.getMraidFile(AdManagerHolder.adManager())
        }
    }

    internal fun configurePicasso(cronetEngine: CronetEngine?) {
        PicassoHolder.configure(application, cronetEngine)
    }

    internal fun configureOfflineArticlesCacher(cronetEngine: CronetEngine) {
        // With no remote articles base URL, no cacher is made and the field keeps its old value.
        val baseUrl = userProfile.appConfig?.newsConfig?.remoteArticlesConfig?.remoteArticlesDownloadBaseUrl ?: return
        val feedsObservable = NewsFeedsUpdatesObserver(userProfile, preferences).getFeedsObservable()
        articlesHttpPrecacher = ArticlesHttpPrecacher(
            application,
            NewsNetworking(cronetEngine, baseUrl),
            OfflineEnabledArticlesObserver(feedsObservable).articlesObservable
        )
    }

    internal fun refreshContentAfterLaunch() {
        // Marks the update as started before the feeds are fetched; RemoteDataUpdateAction is
        // given this app.
        remoteDataUpdateCoordinator.onStartedUpdatingData()
        newsFeedsUpdater.updateNewsFeeds(RemoteDataUpdateAction(this))
        Provider.savedArticlesService.get(UpdateSavedArticlesAction)
    }

    internal fun registerLaunchEvent() {
        // The first launch is registered before the session starts; with no review prompt
        // configured, its launch count is skipped.
        registerFirstLaunchIfNeeded(preferences)
        ReviewPromptManager.configuredInstance?.tracker?.onAppLaunch()
        LibraryAnalytics.startSession()
    }

    companion object {
        /**
         * The bookshelf list id key and the feed tab of the saved articles.
         */
        private const val SAVED_ARTICLES_TAB_ID = "saved"

        /**
         * Adds and deletes waiting for the list API at once.
         */
        private const val SAVED_ARTICLES_PENDING_OPERATIONS_LIMIT = 10

        /**
         * Ends the app config wait of the launch when an app config is at hand.
         */
        @JvmStatic
        fun completeEmitter(app: MaggioStandaloneApp, emitter: SingleEmitter<*>) {
            // Does nothing for a disposed emitter, so a late broadcast or timer that arrives after
            // a newer launch can't complete an old step. It also does nothing while no app config
            // is stored.
            if (!emitter.isDisposed && app.userProfile.hasAppConfig()) {
                app.launchLogListener.onStepCompleted(LaunchCompletedSteps.SYNC_APP_CONFIG.value)
                app.launchLogListener.onLogChanged("Syncing app config, done!")
                // The emitter from syncAppConfig is a SingleEmitter<Unit>, so the cast holds for
                // it.
                @Suppress("UNCHECKED_CAST")
                (emitter as SingleEmitter<Unit>).onSuccess(Unit)
            }
        }

        /**
         * Continues a launch that was put off.
         */
        @JvmStatic
        fun runDeferred(app: MaggioStandaloneApp) {
            // Disposes the current chain and starts again from the app config sync. Unlike
            // startAppConfigSync, it leaves the work already posted on the handler in place.
            app.continueLaunch()
        }

        @JvmStatic
        fun handleIssuePreparationFailed(issueId: String, throwable: Throwable) {
            // The issue id goes into the report message, so failures can be told apart by issue.
            Librarian.reportError("Issue preparation failed: $issueId", throwable)
        }
    }
}
