/*
 * Sets up the editions component in two phases. Construction builds the issue catalog, shared
 * networking, preference-backed stores, library sync and the public providers synchronously.
 * initialize then fetches the app configuration asynchronously and uses it to configure ads,
 * distribution, entitlements, the reader and the issue downloader. Many collaborators are
 * process-wide holders and singletons: each step configures a holder that later steps read back,
 * so the order of calls matters. Two single-value subjects coordinate the phases: one lets
 * concurrent callers share a pending initialization, and the other records a successful one so
 * that feed updates wait for it.
 */
package fi.selbenix.editions

import android.app.Application
import android.content.Context
import android.content.ContentValues
import android.content.SharedPreferences

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.ads.AdManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.KovenantInitializer
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UiThreadTokenProvider
import fi.selbenix.common.appconfig.Appconfig
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.AppConfigUpdater
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionCoverUrlProviderImpl
import fi.selbenix.editions.internal.EditionDisplayInfoProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.EditionsDiskUsageProviderImpl
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.JwtTokenProvider
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.ads.getEpaperAdPlacementMode
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.entitlements.DistEntitlementsInitializer
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.service.injectEnableCrosswords
import fi.selbenix.editions.internal.service.injectPreplacedAdsMode
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.rxjava.subjects.SingleSubject

import java.util.Locale
import java.util.concurrent.Executor

/**
 * # Editions
 *
 * `Editions` is the main class of the editions component.
 *
 * It is responsible for initializing it and accessing different services provided by the component.
 */
class Editions {

    /**
     * The public providers are all assigned in init() during construction, so they exist before
     * initialize is called; the private setters stop callers from replacing them.
     */
    lateinit var downloadedEditionsProvider: DownloadedEditionsProvider
        private set

    lateinit var downloadedEditionsManager: DownloadedEditionsManager
        private set

    /**
     * Completes with Unit only at the end of a successful performInit run. initialize checks it to
     * refuse a second run, and updateFeed subscribes to it so its work waits until then. It never
     * completes if every attempt fails.
     */
    private val isInitCompleted: SingleSubject<Unit> = SingleSubject.create()

    lateinit var editionsDiskUsageProvider: EditionsDiskUsageProvider
        private set

    lateinit var editionDisplayInfoProvider: EditionDisplayInfoProvider
        private set

    lateinit var editionProductsProvider: EditionProductsProvider
        private set

    lateinit var editionProvider: EditionProvider
        private set

    lateinit var editionCoverUrlProvider: EditionCoverUrlProvider
        private set

    lateinit var editionPresenter: EditionPresenter
        private set

    private lateinit var context: Context

    private lateinit var preferences: SharedPreferences

    private val mainThreadExecutor: UiThreadExecutor = UiThreadExecutor

    /**
     * Passed only to the entitlements setup; the file-system pool below serves the
     * downloaded-editions manager and the disk-usage provider.
     */
    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor

    private val fsBackgroundExecutor: Executor = ExecutorPool.fsExecutor

    private lateinit var issuesEtagStore: IssuesEtagStore

    private lateinit var issuesHashStore: IssuesHashStore

    private lateinit var appConfigUpdater: AppConfigUpdater

    private lateinit var tokenProvider: TokenProvider

    private lateinit var appconfigStore: AppconfigStore

    private lateinit var editionUpdater: EditionUpdater

    /**
     * Replaced by setConfiguration and read again on each call by the issue downloader's config
     * provider, so later changes reach future downloads.
     */
    private lateinit var configuration: EditionsConfiguration

    private lateinit var appId: String

    /**
     * When null, analytics are never configured.
     */
    private var analyticsListener: AnalyticsListener? = null

    /**
     * Non-null only through the first constructor, and only then can performInit create an
     * AdManager itself.
     */
    private var application: Application? = null

    /**
     * Set either by the second constructor or inside performInit from the app configuration's
     * identifier; AdManagerHolder receives it before the reader is configured.
     */
    private var adManager: AdManager? = null

    /**
     * Holds the result of an initialization still in progress and is null when none is running, so
     * overlapping initialize calls share one attempt.
     */
    private var initSubject: SingleSubject<Boolean>? = null

    /**
     * Stays null until an app configuration supplies both the issue list URL template and the
     * organisations; LibrarySyncHolder reads it through a lambda, so it sees the value assigned
     * later.
     */
    private var editionsListProvider: EditionsListProvider? = null

    /**
     * Creates a new instance of `Editions` that can create an AdManager internally.
     *
     * To be able to use this constructor, application context and `appId` must be known.
     *
     * @param appId The Richie ID for this app.
     * @param tokenProvider Provider for the JWT token.
     * @param analyticsListener Listener for analytics events.
     * @param application The application instance.
     * @param configuration The editions configuration.
     */
    constructor(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        application: Application,
        configuration: EditionsConfiguration = EditionsConfiguration(1.0f)
    ) {
        this.appId = appId
        // The wrapped instance is what later reaches JwtTokenProvider during entitlements setup.
        this.tokenProvider = UiThreadTokenProvider(tokenProvider)
        this.analyticsListener = analyticsListener
        this.application = application
        this.context = application.applicationContext
        this.configuration = configuration

        // Must stay last, because init() reads context and appId and the wrapped token provider
        // must already be assigned.
        init()
    }

    /**
     * Creates a new instance of `Editions` that uses an existing AdManager.
     *
     * To be able to use this constructor, AdManager instance, application context and `appId` must
     * be known.
     *
     * @param appId The Richie ID for this app.
     * @param tokenProvider Provider for the JWT token.
     * @param analyticsListener Listener for analytics events.
     * @param context Application context.
     * @param adManager AdManager instance.
     * @param configuration The editions configuration.
     */
    constructor(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        context: Context,
        adManager: AdManager,
        configuration: EditionsConfiguration = EditionsConfiguration(1.0f)
    ) {
        this.appId = appId
        this.tokenProvider = UiThreadTokenProvider(tokenProvider)
        this.analyticsListener = analyticsListener
        this.context = context
        // With no application, performInit never creates an AdManager and relies on the one passed
        // here.
        this.application = null
        this.adManager = adManager
        this.configuration = configuration

        init()
    }

    /**
     * Initialize the component.
     *
     * This method will download and parse an app configuration for the app ID given when creating
     * the instance.
     *
     * @param completion A block called when initialization has been completed, or failed.
     *
     * @note Initialization can fail if the app configuration is not found for the app ID, for
     *       example.
     */
    fun initialize(completion: (ok: Boolean) -> Unit) {
        // Only a successful earlier run blocks this call; after a failed run the check passes and
        // a new attempt is made.
        if (isInitCompleted.hasValue()) {
            Log.warn { "Editions has already been initialized." }
            return
        }

        // Completion receives true or false. Calls made while a run is pending get the same
        // subject back, so each of them sees the same result.
        performInit().subscribeBy(onSuccess = { completion(it) })
    }

    /**
     * Change the editions configuration.
     *
     * @param configuration The editions configuration.
     */
    fun setConfiguration(configuration: EditionsConfiguration) {
        // Not copied anywhere, so the issue downloader's config provider picks up the new zoom
        // factor the next time it is asked.
        this.configuration = configuration
    }

    /**
     * Update the issues metadata.
     *
     * @note The update runs once initialization has completed.
     *
     * @param completion A block called when update has been completed.
     */
    fun updateFeed(completion: (ok: Boolean) -> Unit) {
        // If initialization never succeeds, neither the update nor the completion runs. Once
        // updateEditions calls back, completion always receives true.
        isInitCompleted.subscribeBy(onSuccess = {
            editionUpdater.updateEditions {
                completion(true)
            }
        })
    }

    private fun configureAnalytics(catalog: IssueCatalog) {
        val analyticsListener = analyticsListener ?: return
        AnalyticsEventWriter.INSTANCE.configure(true, EventSink(analyticsListener), catalog)
    }

    /**
     * Both appconfig values are required: if either is null the method returns, and
     * editionsListProvider keeps its previous value, which is null after construction. The
     * trailing lambda pins storage to internal.
     */
    private fun configureEditionsListProvider(appconfig: Appconfig) {
        val editionsIssueListUrlTemplate = appconfig.editionsIssueListUrlTemplate ?: return
        val editionsOrgs = appconfig.editionsOrgs ?: return

        editionsListProvider = EditionsListProvider(
            context = context,
            editionsIssueListUrlTemplate = editionsIssueListUrlTemplate,
            editionOrgs = editionsOrgs.toList(),
            downloadQueue = AppdataNetworkingHolder.appdataNetworking,
            issuesEtagStore = issuesEtagStore,
            issuesHashStore = issuesHashStore,
            backgroundExecutor = ExecutorPool.fsExecutor
        ) { StorageOption.INTERNAL }
    }

    /**
     * Reads AdManagerHolder, so performInit configures that holder first; the non-null assertion
     * throws if no display is found. Preplaced ads mode is true only for DYNAMIC: DYNAMIC passes
     * true, and every other mode passes false.
     */
    private fun configureMaggio(adPlacementMode: EpaperAdPlacementMode, enableCrosswords: Boolean) {
        Maggio.configureInstance(
            AdManagerHolder.adManager(),
            AndroidVersionUtils.display(context)!!,
            context
        )

        injectPreplacedAdsMode(
            Maggio.getInstance(),
            adPlacementMode == EpaperAdPlacementMode.DYNAMIC
        )
        injectEnableCrosswords(Maggio.getInstance(), enableCrosswords)

    }

    /**
     * Builds everything that does not need the app configuration. The networking and library-sync
     * holders must be configured before AppConfigUpdater and EditionUpdater read them back, and
     * the preference stores must exist before LibrarySyncHolder receives the etag store.
     */
    private fun init() {
        KovenantInitializer.configureKovenant()
        // Every storage location this class hands out is INTERNAL, so all issue data is kept in
        // internal storage.
        val storageLocationProvider = { StorageOption.INTERNAL }
        // Local copy of the lateinit field, which the lambdas and calls below capture.
        val context = context
        val issueCatalog = IssueCatalogHolder.configure(
            allIssuesLoader = AllIssuesLoader(
                context = context,
                mainExecutor = UiThreadExecutor,
                backgroundExecutor = ExecutorPool.fsExecutor,
                storageLocationProvider = storageLocationProvider,
                issuesParsingErrorHandler = {
                    issuesEtagStore.etag = null
                }
            )
        )

        configureAnalytics(catalog = issueCatalog)

        // With a supplied AdManager, ads and editions share its networking; otherwise a new
        // instance is created. At this point only the second constructor has set adManager.
        val networking = adManager?.let { AdsPrivateApi.appdataNetworking(it) }
            ?: AppdataNetworkingPrivateApi.createAppdataNetworking(context)

        preferences = AndroidVersionUtils.legacyPreferences(context)
        issuesEtagStore = IssuesEtagStore(preferences)
        issuesHashStore = IssuesHashStore(preferences)
        AppdataNetworkingHolder.configure(networking = networking)
        // Uses a fixed US locale regardless of the device setting.
        LocaleContextHolder.configure(context = context, locale = Locale.US)

        val broadcaster = SyncBroadcaster(
            LocalBroadcastManager.getInstance(context))

        // The Maggio-enabled and can-sync providers always return true, and no error reporter is
        // given. The factory reads editionsListProvider on each call, so it returns null until
        // performInit assigns it.
        LibrarySyncHolder.configure(
            context = context,
            issueCatalog = issueCatalog,
            syncBroadcaster = broadcaster,
            isMaggioEnabledProvider = { true },
            canSyncIssuesProvider = { true },
            issuesEtagStore = issuesEtagStore,
            storageLocationProvider = storageLocationProvider,
            errorReporter = null,
            backgroundExecutor = ExecutorPool.fsExecutor,
            editionsListProviderFactory = { editionsListProvider })

        // The app configuration lives in its own private preferences file, separate from the
        // legacy preferences used by the etag and hash stores and by entitlements.
        val appconfigPreferences: SharedPreferences = context.getSharedPreferences(
            "richie-editions-appconfig",
            Context.MODE_PRIVATE)

        appconfigStore = AppconfigStore(appconfigPreferences)

        appConfigUpdater = AppConfigUpdater(
            context = context,
            appId = appId,
            downloadFactory = AppdataNetworkingHolder.appdataNetworking,
            downloadQueue = AppdataNetworkingHolder.appdataNetworking,
            appconfigStore = appconfigStore,
            preferences = appconfigPreferences,
            networkStateProvider = NetworkStateProvider(context = context)
        )
        // Depends on LibrarySyncHolder having been configured above.
        editionUpdater = EditionUpdater(
            context = context,
            librarySync = LibrarySyncHolder.librarySync(),
            issueCatalog = issueCatalog
        )
        editionDisplayInfoProvider = EditionDisplayInfoProviderImpl(issueCatalog = issueCatalog)
        editionProductsProvider = EditionProductsProviderImpl(issueCatalog = issueCatalog)
        editionProvider = EditionProviderImpl(issueCatalog = issueCatalog)
        editionCoverUrlProvider = EditionCoverUrlProviderImpl(issueCatalog = issueCatalog)
        downloadedEditionsProvider = DownloadedEditionsProviderImpl(issueCatalog)
        // Takes downloadedEditionsProvider, so that provider must be assigned before this line.
        editionPresenter = EditionPresenterImpl(
            context = context,
            issueCatalog = issueCatalog,
            downloadedEditionsProvider = downloadedEditionsProvider
        )
        downloadedEditionsManager = DownloadedEditionsManagerImpl(
            context = context,
            downloadedEditionsProvider = downloadedEditionsProvider,
            issueCatalog = issueCatalog,
            mainThreadExecutor = mainThreadExecutor,
            backgroundExecutor = fsBackgroundExecutor
        )
        editionsDiskUsageProvider = EditionsDiskUsageProviderImpl(
            context = context,
            storageLocationProvider = storageLocationProvider,
            mainThreadExecutor = mainThreadExecutor,
            backgroundExecutor = fsBackgroundExecutor
        )
    }

    /**
     * Returns the pending subject when one exists. Otherwise the result becomes false when no
     * appconfig is stored after the update, when no AdManager exists and the appconfig lacks
     * richieAppId, when no AdManager exists afterwards, or when the catalog is null.
     */
    private fun performInit(): SingleSubject<Boolean> {
        val subject = initSubject
        if (subject != null) {
            return subject
        }

        val result: SingleSubject<Boolean> = SingleSubject.create()
        // The callback ignores its argument and reads the store, so an update that did not fetch
        // anything still proceeds with a previously stored appconfig if one exists.
        appConfigUpdater.updateAppConfig { _ ->
            val appconfig = appconfigStore.appconfig
            if (appconfig == null) {
                result.onSuccess(false)
                return@updateAppConfig
            }

            configureEditionsListProvider(appconfig)

            if (adManager == null) {
                application?.let { application ->
                    val richieAppId = appconfig.richieAppId
                    if (richieAppId == null) {
                        Log.error("richieAppId not found in appconfig, if you have an AdManager instance pass it to the Editions constructor.")
                        result.onSuccess(false)
                        return@updateAppConfig
                    }

                    // The new AdManager shares the editions networking and uses HTTPS; slot ads
                    // are enabled right after it is created.
                    adManager = AdsPrivateApi.createAdManager(
                        application = application,
                        applicationIdentifier = richieAppId,
                        dataDirLocation = StorageOption.INTERNAL,
                        appdataNetworking = AppdataNetworkingHolder.appdataNetworking,
                        useHttps = true
                    )
                    adManager?.setUsesSlotAds()
                }
            }

            // The local copy allows a smart cast and catches every path where no AdManager was
            // supplied or created.
            val adManager = adManager
            if (adManager == null) {
                Log.error("Unable to create AdManager.")
                result.onSuccess(false)
                return@updateAppConfig
            }

            // Must come before configureMaggio, which reads the ad manager from this holder.
            AdManagerHolder.configure(adManager = adManager)
            DistributionServiceProvider.configure(
                issuesEtagStore = issuesEtagStore,
                authProvider = { "" },
                serverNameProvider = { appconfig.serverName },
                downloadQueue = AppdataNetworkingHolder.appdataNetworking,
                serviceEndpoint = "",
                editionsIssueListUrlProvider = { appconfig.editionsIssueListUrl?.toString() }
            )
            // DistUrlProvider is configured only when a server name exists; entitlementsEnabled
            // below follows the same condition.
            appconfig.serverName?.let { serverName ->
                DistUrlProvider.configure(
                    serverName = serverName
                )
            }
            DistEntitlementsInitializer.configure(
                null,
                null,
                httpAuthorizationProvider = { null },
                maggioTokenProvider = { null },
                entitlementsChangeListener = null,
                authorizationErrorListener = null,
                notificationTypeProvider = null,
                authorizationResponseListener = null,
                iapTokenProvider = null,
                appdataNetworking = AppdataNetworkingHolder.appdataNetworking,
                jwtProvider = JwtTokenProvider(tokenProvider),
                sharedPreferences = preferences,
                context = context,
                mainThreadExecutor = mainThreadExecutor,
                backgroundExecutor = backgroundExecutor,
                maggioContentService = appconfig.editionsIssueMetadataUrl,
                entitlementsEnabled = appconfig.serverName != null
            )

            val epaperAdPlacementMode = getEpaperAdPlacementMode(appconfig.epaperAdPlacementMode)
            // Crosswords default to off when the appconfig omits the flag.
            configureMaggio(epaperAdPlacementMode, appconfig.enableCrosswords ?: false)

            // IssueCatalogHolder was configured in init(), so a null catalog here ends the attempt
            // with false.
            val catalog = IssueCatalogHolder.issueCatalog
            if (catalog == null) {
                result.onSuccess(false)
                return@updateAppConfig
            }

            // Preview and debug are always false. The key and IV are passed on exactly as the
            // appconfig holds them, and the zoom factor is read from configuration on each call,
            // so setConfiguration still applies after initialization.
            val issueDownloaderConfigProvider = object : IssueDownloader.ConfigProvider {
                override fun isPreview(): Boolean {
                    return false
                }

                override fun isDebug(): Boolean {
                    return false
                }

                override fun dataEncryptionKey(): String? {
                    return appconfig.key
                }

                override fun dataEncryptionIv(): String? {
                    return appconfig.iv
                }

                override fun issueMaxZoomFactor(): Float {
                    return configuration.maxZoomFactor
                }
            }

            // Every callback is empty, so this class forwards no download or processing events.
            val eventListener = object : IssueDownloader.EventListener {
                override fun onDownloadBegan(issueValues: ContentValues) {}
                override fun onDownloadResumed(issueValues: ContentValues) {}
                override fun onDownloadCompleted(issueValues: ContentValues, enqueueId: Long) {}
                override fun onDownloadCancelled(issueValues: ContentValues) {}
                override fun onDownloadFailed(issueValues: ContentValues) {}
                override fun onDownloadedIssueIsReadyToRead(issueValues: ContentValues) {}
                override fun onProcessingCompleted(issueValues: ContentValues) {}
                override fun onProcessingStopped(issueValues: ContentValues) {}
                override fun onProcessingResumed(issueValues: ContentValues) {}
            }

            // The two trailing lambdas are no-ops.
            IssueDownloader.INSTANCE.configure(
                context,
                StorageOption.INTERNAL,
                catalog,
                issueDownloaderConfigProvider,
                eventListener,
                { _, _ -> },
                { }
            )

            // Completing isInitCompleted first lets pending updateFeed calls start before
            // initialize's completion runs.
            isInitCompleted.onSuccess(Unit)
            result.onSuccess(true)
        }

        // Stored after the update has been started, so initialize calls made while it runs receive
        // this same subject.
        initSubject = result
        // Clears the field once the result completes with either true or false, so an initialize
        // call after a failure starts a fresh attempt.
        result.doFinally { initSubject = null }.subscribe()
        return result
    }
}
