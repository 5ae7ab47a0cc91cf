/*
 * Brings up the e-paper downloader the way the app does, then checks what IssueDownloader.download
 * produces from StubServer data. EpaperSetup configures the process-wide singletons in a fixed
 * order: Kovenant, locale, Maggio, catalog, URL provider, entitlements, and finally the
 * downloader. Background work posts back to the main looper, which Robolectric only runs when
 * idleUntil pumps it. Download outcomes reach the test through the Result callbacks, while
 * listener and error-handler calls are recorded by method name in events. The tests then inspect
 * the issue folder, the catalog, the server's request log and local broadcasts.
 */
package fi.selbenix.editions.internal.service

import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.os.Looper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.KovenantInitializer
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.entitlements.DistEntitlementsInitializer
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi
import fi.selbenix.maggio.reader.IssueReadingActivity
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.model.Issue
import fi.selbenix.stubserver.StubServer
import java.io.File
import java.lang.reflect.Proxy
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sets up the e-paper side the way MaggioStandaloneApp.initApp does, against the local server stand-in. */
class EpaperSetup(entitlementsEnabled: Boolean = false) {
    private val dataDir = StubServer.defaultDataDir()
    val app: Application = RuntimeEnvironment.getApplication()
    val events = mutableListOf<String>()
    val catalog: IssueCatalog
    var dataKey: String

    init {
        // Setup steps go through Kovenant promises, so Kovenant is configured before anything that
        // creates them.
        KovenantInitializer.configureKovenant()
        LocaleContextHolder.configure(app, null)
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val networking = AppdataNetworkingPrivateApi.createAppdataNetworking(app)
        // Maggio holds one configured instance per process, so an instance left by an earlier test
        // is invalidated before configuring again.
        if (Maggio.isInstanceConfigured()) Maggio.invalidateInstance()
        val adManager = AdsPrivateApi.createAdManager(app, StubServer.BUNDLE_IDENTIFIER, StorageOption.INTERNAL, networking)
        Maggio.configureInstance(adManager, AndroidVersionUtils.display(app)!!, app)
        // The downloader is a shared INSTANCE, so any issues it already holds are deleted before
        // the catalog is loaded.
        IssueDownloader.INSTANCE.deleteAllIssues()
        // Overwrites (true) the internal issues.json with the served list, so updateIssues reads
        // the StubServer's issues.
        dataDir.resolve("issues.json").toFile().copyTo(DataStorage.issuesJsonFile(app, StorageOption.INTERNAL)!!, true)
        catalog = IssueCatalog(AllIssuesLoader(app, UiThreadExecutor, ExecutorPool.fsExecutor, { StorageOption.INTERNAL }, {}))
        // Loading finishes asynchronously; idleUntil at the end of init waits for the catalog to
        // fill.
        catalog.updateIssues()
        val appConfig = JSONObject(dataDir.resolve("appconfig.json").toFile().readText())
        // dataKey is a var because the ConfigProvider below reads it on every call, so a test can
        // change it between downloads.
        dataKey = appConfig.getString("key")
        DistUrlProvider.configure(serverName = appConfig.getString("server_name"))
        // entitlementsEnabled is the only argument that differs between tests; it decides whether
        // a paid issue needs an entitlement.
        DistEntitlementsInitializer.configure(null, null, { null }, { null }, null, null, null, null, null, networking, null,
            app.getSharedPreferences("test", 0), app, UiThreadExecutor, ExecutorPool.fsExecutor, null, entitlementsEnabled)
        // The downloader keeps the download info provider of its first download for the life of the process.
        IssueDownloader::class.java.getDeclaredField("mDownloadInfoProvider").apply { isAccessible = true }.set(IssueDownloader.INSTANCE, null)
        // One proxy implements both interfaces and appends the name of every method called on it
        // to events, returning null. The tests count these names, for example onDownloadCancelled.
        val recorder = Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(IssueDownloader.EventListener::class.java, IssueDownloader.ErrorHandler::class.java)) { _, method, _ ->
            events.add(method.name); null
        }
        IssueDownloader.INSTANCE.configure(app, StorageOption.INTERNAL, catalog, object : IssueDownloader.ConfigProvider {
            override fun isDebug() = false
            override fun isPreview() = false
            override fun dataEncryptionIv() = appConfig.getString("iv")
            override fun dataEncryptionKey() = dataKey
            override fun issueMaxZoomFactor() = UserProfile.newInstance(app).zoomFactor
        }, recorder as IssueDownloader.EventListener, recorder as IssueDownloader.ErrorHandler) {}
        // Without this wait, a download could start before the catalog knows the issue.
        idleUntil { catalog.allIssues().isNotEmpty() }
    }

    /**
     * Alternates running queued main-looper tasks with 10 ms sleeps, so executor threads get time
     * to post their results. The default of 30 seconds gives a deadline 30000 ms ahead. done is
     * checked once more after the loop, so a timeout fails with "timed out".
     */
    fun idleUntil(seconds: Int = 30, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", done())
    }

    /** What IssueDownloader.download reported to its callbacks. */
    class Result : IssueDownloader.DownloadCallbacks {
        /**
         * Each field stays at its initial value until the matching callback fires, so download can
         * tell which outcome arrived first.
         */
        var intent: Intent? = null
        var finished: Boolean? = null
        var error: Throwable? = null
        var noEntitlements = false
        override fun onIssueReady(issueGuid: UUID, issueIntent: Intent) { intent = issueIntent }
        override fun onDownloadProcessFinished(issueGuid: UUID, success: Boolean, throwable: Throwable?) {
            // Only the first finish report is kept; a later call cannot overwrite the success flag
            // or the error.
            if (finished == null) { finished = success; error = throwable }
        }
        override fun onIssueDownloadFailedWithNoEntitlements(issueGuid: UUID) { noEntitlements = true }
    }

    fun download(guid: String): Result {
        val result = Result()
        IssueDownloader.INSTANCE.download(UUID.fromString(guid), result)
        // Returns on the first of three outcomes: reader intent, missing entitlements, or a finish
        // report.
        idleUntil { result.intent != null || result.noEntitlements || result.finished != null }
        return result
    }

    /**
     * This is the folder the download extracts into; issue-1.json and contents-1/ are looked up
     * under it.
     */
    fun issueDir(guid: String) = DataStorage.issueDownloadDir(app, StorageOption.INTERNAL, guid)!!

    companion object {
        /**
         * These guids name issue folders in the default data dir; FREE_ISSUE's pages are read from
         * there as the expected bytes.
         */
        const val FREE_ISSUE = "dea24a62-8de4-4a26-af09-3b0f68052e4c"
        const val PAID_ISSUE = "56f6e400-88d0-46bc-9373-8d8d3082cb55"
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IssueDownloaderTest {
    /**
     * Each test starts a fresh server, so its request log and answer overrides begin empty.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // Started before EpaperSetup, so the catalog load and downloads reach it.
        server = StubServer().start()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun downloadsDecryptsAndProcessesAnIssueIntoSpreadsAndThumbnails() {
        val setup = EpaperSetup()
        val result = setup.download(EpaperSetup.FREE_ISSUE)

        // The error is the assertion message, so a failure prints the throwable behind it.
        assertEquals("${result.error}", IssueReadingActivity::class.java.name, result.intent?.component?.className)
        // The ready issue is reported to the listener as a success.
        assertEquals(true, result.finished)
        // Without the native renderer only the JPEG variant is asked for, and the issue uses it.
        val downloadInfo = server.requests("/dist/").single { it.path.endsWith("/v4/download_info.json") }
        assertTrue(downloadInfo.bodyText().endsWith("&accepted_variants=jpeg"))
        val dir = setup.issueDir(EpaperSetup.FREE_ISSUE)
        // issue-1.json is the processed issue description; file paths in it are relative to
        // contents-1.
        val issue = JSONObject(File(dir, "issue-1.json").readText())
        assertEquals("jpeg", issue.getString("variantName"))
        val spreads = issue.getJSONArray("spreads")
        // Spread i (0-based) has a left page pointing at pages/(i+1).jpg, so spread 0 points at
        // pages/1.jpg.
        assertEquals(3, spreads.length())
        for (i in 0 until 3) {
            val page = spreads.getJSONObject(i).getJSONObject("leftPage").getJSONObject("portraitPageOrientation")
            assertEquals("pages/${i + 1}.jpg", page.getJSONObject("pageFileReference").getString("filePath"))
            assertTrue(page.getBoolean("thumbnailsProcessed"))
            val thumbnail = page.getJSONArray("thumbnails").getJSONObject(0).getJSONObject("fileReference").getString("filePath")
            assertTrue(File(dir, "contents-1/$thumbnail").isFile)
        }
        // The pages were decrypted with the key of the download info into the served files.
        val served = StubServer.defaultDataDir().resolve("issues/${EpaperSetup.FREE_ISSUE}/pages/2.jpg").toFile()
        // Equal bytes show the page was decrypted, not merely copied as served.
        assertArrayEquals(served.readBytes(), File(dir, "contents-1/pages/2.jpg").readBytes())
        // The downloaded archive is removed once its contents are extracted.
        assertFalse(dir.walk().any { it.name == "Archive.tar" })
        // The analytics events may come after the reader's intent.
        setup.idleUntil(10) { setup.events.containsAll(listOf("onDownloadCompleted", "onProcessingCompleted", "onDownloadedIssueIsReadyToRead")) }
        // The catalog sees the processed issue without being updated again.
        assertTrue(setup.catalog.issue(UUID.fromString(EpaperSetup.FREE_ISSUE))!!.isReadyToBePreparedForPresentation)
    }

    @Test
    fun aProcessedIssueWhosePagesHaveANullLandscapeOrientationLoads() {
        val setup = EpaperSetup()
        setup.download(EpaperSetup.FREE_ISSUE)
        val file = File(setup.issueDir(EpaperSetup.FREE_ISSUE), "issue-1.json")
        val issue = JSONObject(file.readText())
        val spreads = issue.getJSONArray("spreads")
        // Every left page gets an explicit JSON null in place of its landscape orientation object,
        // and the file is written back for loadIssue.
        for (i in 0 until spreads.length()) spreads.getJSONObject(i).getJSONObject("leftPage").put("landscapePageOrientation", JSONObject.NULL)
        file.writeText(issue.toString())
        assertEquals(3, Issue.loadIssue(file).pages.size)
    }

    @Test
    fun aPaidIssueWithoutEntitlementsIsNotDownloaded() {
        // Entitlements are enforced here, unlike the other tests.
        val setup = EpaperSetup(entitlementsEnabled = true)
        val result = setup.download(EpaperSetup.PAID_ISSUE)

        assertEquals(false, result.finished)
        assertNull(result.intent)
        // The anonymous authorization entitles to nothing: the download info is refused and no issue file is asked for.
        assertTrue(server.requests("/issues/").isEmpty())
        // The refused issue never reaches the disk, as the catalog reports.
        assertFalse(setup.catalog.issue(UUID.fromString(EpaperSetup.PAID_ISSUE))!!.isOnDisk)
    }

    @Test
    fun anArchiveThatIsEmptyOrDoesNotDecryptFailsTheDownload() {
        // The first attempt gets a 200 answer for the archive with no body given, which the test
        // treats as an empty archive.
        server.answer("/issues/${EpaperSetup.FREE_ISSUE}/Archive.tar", 200)
        val setup = EpaperSetup()
        val errors = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(setup.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { errors.add(intent) }
        }, IntentFilter(IssueDownloader.ACTION_ERROR))
        val uuid = UUID.fromString(EpaperSetup.FREE_ISSUE)
        // Attempt 1 fails on the empty archive; attempt 2 fails on the changed key.
        for (attempt in 1..2) {
            val result = setup.download(EpaperSetup.FREE_ISSUE)
            // Each failure broadcasts ACTION_ERROR with a message, so the loop waits until the
            // count equals the attempt number.
            setup.idleUntil { errors.count { it.hasExtra(IssueDownloader.EXTRA_MESSAGE) } == attempt }

            assertNull(result.intent)
            // A failed download leaves no downloading state, marks nothing as on disk, and writes
            // no issue-* file.
            assertFalse(IssueDownloader.INSTANCE.isIssueDownloading(uuid))
            assertFalse(setup.catalog.issue(uuid)!!.isOnDisk)
            assertFalse(setup.issueDir(EpaperSetup.FREE_ISSUE).walk().any { it.name.startsWith("issue-") })
            // The second time the archive is served whole, but the app's key does not open its file key.
            server.clearAnswers()
            // Reversing keeps the key's length but changes its content.
            setup.dataKey = setup.dataKey.reversed()
        }
        // Each failed attempt reports onDownloadCancelled exactly once.
        assertEquals(2, setup.events.count { it == "onDownloadCancelled" })
    }
}
