/*
 * Wires the app's shared services together once at startup, all inside the constructor. It builds
 * the user profile first, and most later steps read the storage location, etag store and app
 * config from it. The issue loader feeds IssueCatalogHolder, whose catalog goes to
 * LibrarySyncHolder. AppConfigUpdaterHolder's completion callback calls
 * LibrarySyncHolder.librarySync(), which depends on library sync having been configured earlier in
 * the same constructor. The remaining steps set up crash reporting, native rendering libraries,
 * the log level and the locale context.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.joroistenlehti.R
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.KovenantInitializer
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.NotificationsManagerHolder
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.service.AppConfigUpdaterHolder
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle
import java.util.Locale

class AppSetup(private val application: Application) {
    val notificationsManager: NotificationsManager

    val userProfile: UserProfile

    init {
        // error() throws IllegalStateException, so startup stops here when no profile can be
        // created.
        this.userProfile = UserProfile.newInstance(application) ?: error("could not create user profile")

        KovenantInitializer.configureKovenant()

        DebugMode.setDebugModeIfNeeded(application, AndroidVersionUtils.legacyPreferences(application))

        val storageLocation = userProfile.storageLocation()

        val oldIssuesJsonFile = DataStorage.issuesJsonFile(application, storageLocation)

        // The VersionChecks step runs only when an issues JSON file is found for the current
        // storage location.
        if (oldIssuesJsonFile != null) {
            val issuesEtagStore = userProfile.issuesEtagStore
            VersionChecks.create(application, issuesEtagStore, oldIssuesJsonFile).performClearEtagAndIssuesJsonFor201911039()
        }

        PushNotificationConfigProviderHolder.pushNotificationConfigProvider = PushNotificationConfigProvider(userProfile)

        NotificationsManagerHolder.configure(application, application, userProfile)
        // The field holds whatever instance the holder created in the configure call just above.
        this.notificationsManager = NotificationsManagerHolder.notificationsManager

        // This is a lambda rather than a stored value, so each caller reads the storage location
        // that is current at call time.
        val issuesJsonFileProvider = { userProfile.storageLocation() }
        // On an issues parsing error the loader clears the stored etag, so no etag stays tied to
        // the file that failed to parse.
        val allIssuesLoader = AllIssuesLoader(
            context = application,
            mainExecutor = UiThreadExecutor,
            backgroundExecutor = ExecutorPool.fsExecutor,
            storageLocationProvider = issuesJsonFileProvider,
            issuesParsingErrorHandler = {
                userProfile.issuesEtagStore.etag = null
            },
        )
        val issueCatalog = IssueCatalogHolder.configure(allIssuesLoader)

        val localBroadcastManager = LocalBroadcastManager.getInstance(application)
        val syncBroadcaster = SyncBroadcaster(localBroadcastManager)

        // With no app config, isMaggioEnabled falls back to false and canSyncIssues is false.
        LibrarySyncHolder.configure(
            context = application,
            issueCatalog = issueCatalog,
            syncBroadcaster = syncBroadcaster,
            isMaggioEnabledProvider = { userProfile.getAppConfig()?.isMaggioEnabled ?: false },
            canSyncIssuesProvider = { userProfile.hasAppConfig() },
            issuesEtagStore = userProfile.issuesEtagStore,
            storageLocationProvider = issuesJsonFileProvider,
            errorReporter = { message, throwable -> Librarian.reportError(message, throwable) },
            onIssuesUpdatedCallback = { eTag, wasModified ->
                if (wasModified) {
                    // A missing issues file is reported as size 0.
                    val size = DataStorage.issuesJsonFile(application, userProfile.storageLocation())?.length() ?: 0L
                    // One event is written per product tag. If a tag has no latest issue,
                    // issue?.uuid.toString() yields the text "null" for IssueGuid.
                    issueCatalog.allProductTags().forEach { productTag ->
                        val issue = issueCatalog.latestIssueForProductTag(productTag)
                        Event.create("Did update latest available issue")
                            .withAttribute("IssueGuid", issue?.uuid.toString())
                            .withAttribute("ProductTag", productTag)
                            .withAttribute("IssuesJsonEtag", eTag)
                            .withAttribute("IssuesJsonByteSize", size)
                            .also { LibraryAnalytics.write(it) }
                    }
                }
            },
            backgroundExecutor = ExecutorPool.fsExecutor,
            editionsListProviderFactory = { editionsListProvider() },
        )

        // When an app config sync completes, an issue sync starts, so a new config is followed by
        // fresh issues.
        AppConfigUpdaterHolder.configure(
            context = application,
            appId = application.packageName,
            userProfile = userProfile,
            onAppSyncCompletedCallback = { LibrarySyncHolder.librarySync().syncIssues() },
            syncBroadcaster = syncBroadcaster,
            appConfigUpdate = AppConfigUpdate,
        )

        setUpCrashReporting()
        IssueRenderingLifecycle.loadNativeLibraries()

        // The log level comes from an integer resource, so it can differ per build configuration.
        Log.level = application.resources.getInteger(R.integer.m_richie_log_level)
        LibraryDeployment.setAssertDebugMode()

        LocaleContextHolder.configure(
            context = application,
            locale = preferredLocale()
        )
    }

    /**
     * Returns null unless the app config has both an issue-list URL template and editions orgs.
     * Because this runs through a factory lambda, each call reflects the config as it is at that
     * moment.
     */
    private fun editionsListProvider(): EditionsListProvider? {
        val urlTemplate = userProfile.getAppConfig()?.editionsIssueListUrlTemplate ?: return null
        val editionsOrgs = userProfile.getAppConfig()?.editionsOrgs ?: return null
        return EditionsListProvider(
            application,
            urlTemplate,
            editionsOrgs.toList(),
            AppdataNetworkingHolder.appdataNetworking,
            userProfile.issuesEtagStore,
            userProfile.issuesHashStore,
            ExecutorPool.fsExecutor,
        ) { userProfile.storageLocation() }
    }

    /**
     * Returns null, meaning no override, when the configured string is empty or is not in the
     * accepted list. For example, "fi" with accepted ["fi", "sv"] returns Locale("fi"), while "de"
     * logs a warning and returns null.
     */
    private fun preferredLocale(): Locale? {
        val localeString = application.getString(R.string.m_config_preferred_locale)
        if (TextUtils.isEmpty(localeString)) {
            Log.debug("No preferred locale found, skipping override.")
            return null
        }

        val acceptedLocales = application.resources.getStringArray(R.array.m_config_accepted_locales)
        if (localeString !in acceptedLocales) {
            Log.warn("Locale '$localeString' not found in accepted locales, skipping override.")
            return null
        }

        Log.debug("Setting locale: $localeString")
        // Locale(String) takes the whole string as the language code. Making it the JVM default
        // affects every later default-locale formatting call in the process.
        val locale = Locale(localeString)
        Locale.setDefault(locale)
        return locale
    }

    /**
     * After the crash report system is set up, each assertion failure is reported as an error
     * without a throwable.
     */
    private fun setUpCrashReporting() {
        Librarian.setUpCrashReportSystem(application)
        Assertions.setAssertionCallback {
            Librarian.reportError("Assertion failure", null)
        }
    }
}
