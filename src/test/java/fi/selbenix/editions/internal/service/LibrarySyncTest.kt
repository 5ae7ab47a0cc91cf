package fi.selbenix.editions.internal.service

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.KovenantInitializer
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi
import fi.selbenix.stubserver.StubServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibrarySyncTest {
    private lateinit var server: StubServer
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val networking by lazy { AppdataNetworkingPrivateApi.createAppdataNetworking(app) }
    private val etags by lazy { IssuesEtagStore(app.getSharedPreferences("sync", Context.MODE_PRIVATE)) }
    private val catalog by lazy { IssueCatalog(AllIssuesLoader(app, UiThreadExecutor, ExecutorPool.fsExecutor, { StorageOption.INTERNAL }, {})) }
    private val syncEnds = mutableListOf<Boolean>()

    @Before
    fun setUp() {
        server = StubServer().start()
        KovenantInitializer.configureKovenant()
        // The product tag set here becomes the joroistenlehti part of the issues_metadata path.
        DistributionServiceProvider.configure(etags, { "" }, { "joroistenlehti" }, networking, "", editionsIssueListUrlProvider = { null })
        // Every sync end is recorded with its success flag. A missing extra counts as a failure.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                syncEnds.add(intent.getBooleanExtra(SyncBroadcaster.EXTRA_SYNC_SUCCESS, false))
            }
        }, IntentFilter(SyncBroadcaster.ACTION_SYNC_END))
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * With a null list provider, issues come from the distribution service. With a provider, they
     * come from the editions feed.
     */
    private fun configure(listProvider: () -> EditionsListProvider?) = LibrarySyncHolder.configure(app, catalog,
        SyncBroadcaster(LocalBroadcastManager.getInstance(app)), { true }, { true }, etags, { StorageOption.INTERNAL }, null,
        null, ExecutorPool.fsExecutor, listProvider)

    /**
     * Waits for exactly one more sync end, for up to 20 seconds, and returns whether it succeeded.
     */
    private fun sync(): Boolean {
        val before = syncEnds.size
        LibrarySyncHolder.librarySync().syncIssues()
        val deadline = System.currentTimeMillis() + 20_000
        while (syncEnds.size == before && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(before + 1, syncEnds.size)
        return syncEnds.last()
    }

    @Test
    fun syncsTheIssueCatalogAndAsksOnlyForChangesWithItsEtag() {
        configure { null }
        assertTrue(sync())
        // Issues are listed newest first.
        assertEquals(listOf("Joroisten Lehti 2/2026", "Joroisten Lehti 1/2026"), catalog.allIssues().map { it.name })
        assertEquals(listOf(false, true), catalog.allIssues().map { it.isAvailableFree })
        val etag = etags.etag
        assertNotNull(etag)

        // The stored ETag is sent; the unchanged list answers 304, which keeps the catalog and is a successful sync.
        assertTrue(sync())
        val requests = server.requests("/dist/joroistenlehti/v4/issues_metadata.json")
        assertEquals(etag, requests.last().header("If-None-Match"))
        assertEquals(etag, etags.etag)
        assertEquals(2, catalog.allIssues().size)
    }

    @Test
    fun appliesACatalogDiffAndFallsBackToTheFullListWhenTheDiffDoesNotFit() {
        val issues = JSONObject(StubServer.defaultDataDir().resolve("issues.json").toFile().readText()).getJSONArray("issues")
        // The full list holds only the first issue, with hash h1. The diff builds on h1, adds the
        // second issue at index 1 and gives h2.
        val full = """{"issues_hash":"h1","issues":[${issues.get(0)}]}"""
        var diff = """{"issues_hash":"h2","previous_issues_hash":"h1","issues_diff":
            [{"guid":"${issues.getJSONObject(1).getString("guid")}","index":1,"op":"+","issue":${issues.get(1)}}]}"""
        val paths = mutableListOf<String>()
        val feed = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                paths.add(exchange.requestURI.path)
                // Any path containing /diff/ gets the diff. Every other path gets the full list.
                val body = (if (exchange.requestURI.path.contains("/diff/")) diff else full).toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            configure {
                // {{org}} is replaced by "jl". The ETag and hash stores share the "sync"
                // preferences.
                EditionsListProvider(app, "http://127.0.0.1:${feed.address.port}/{{org}}/issues.json", listOf("jl"), networking, etags,
                    IssuesHashStore(app.getSharedPreferences("sync", Context.MODE_PRIVATE)), ExecutorPool.fsExecutor) { StorageOption.INTERNAL }
            }
            assertTrue(sync())
            assertEquals(1, catalog.allIssues().size)

            assertTrue(sync())
            // The second sync asks for a diff from the stored hash h1.
            assertEquals("/jl/issues.json/diff/h1", paths.last())
            assertEquals(2, catalog.allIssues().size)

            // A diff made for another catalog is not applied: the full list is fetched again.
            diff = diff.replace("\"h1\"", "\"h0\"").replace("\"h2\"", "\"h3\"")
            assertTrue(sync())
            // The diff now claims to follow h0 while the stored hash is h2, so it is rejected and
            // the full list is fetched again. That brings the catalog back to one issue.
            assertEquals(listOf("/jl/issues.json/diff/h2", "/jl/issues.json"), paths.takeLast(2))
            assertEquals(1, catalog.allIssues().size)
        } finally {
            feed.stop(0)
        }
    }
}
