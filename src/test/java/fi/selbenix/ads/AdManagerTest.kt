/*
 * Exercises AdManager against a local HTTP server that serves one in-memory ZIP ad package, a
 * truncated copy of it, and 404 for every other path, while recording each requested path. Each
 * test builds a manager through startAdManager, which writes the MRAID script to disk and
 * registers a listener that appends "loaded", "failed" and "copy" events. waitFor then pumps the
 * Robolectric main looper until an expected event, parameter or file appears. The tests cover slot
 * ads chosen by a JavaScript selector, package download, unzip and copy, cleanup after failures,
 * external storage, expiring global parameters, and the MRAID web view's visibility call.
 */
package fi.selbenix.ads

import android.Manifest
import android.app.Application
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.StorageOption
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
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
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdManagerTest {
    private val mraid = "window.mraid = {};"
    /**
     * A ZIP with a single index.html entry, built once per test instance; its exact size is passed
     * to loadAd as the expected byte size, so the size check passes only for this archive.
     */
    private val zip = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("index.html")); it.write("<html>ad</html>".toByteArray()) }
    }.toByteArray()
    /**
     * Both lists are synchronized because the server's handler thread adds to requests and
     * listener callbacks add to events, while the test thread reads them.
     */
    private val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val events: MutableList<String> = Collections.synchronizedList(ArrayList())
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port; base is built from the port actually bound,
        // once the server has started.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.path)
            // Only two paths have a body, and broken.zip is the archive cut to its first 45 bytes.
            // Any other path maps to null and gets a 404 with length -1, which HttpServer takes to
            // mean no body.
            val body = mapOf("/ad.zip" to zip, "/broken.zip" to zip.copyOf(45))[exchange.requestURI.path]
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    /** Starts ads as the app does, with the MRAID script already downloaded. */
    private fun startAdManager(): AdManager {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val networking = AppdataNetworkingPrivateApi.createAppdataNetworking(app)
        val manager = AdsPrivateApi.createAdManager(app, "testapp", StorageOption.INTERNAL, networking)
        // The MRAID script is written straight into the manager's directory, so no download is
        // needed; the package test later expects this exact text as mraid.js inside the unzipped
        // ad.
        AdsPrivateApi.getMraidFile(manager).writeText(mraid)
        manager.addPersistentListener(object : AdManager.PersistentListener() {
            override fun onLoaded(identifier: String, containerDir: File?) { events.add("loaded $identifier") }
            override fun onLoadFailed(identifier: String, containerDir: File?) { events.add("failed $identifier") }
            override fun onLocalCopyStarted(identifier: String?, containerDir: File?) { events.add("copy $identifier") }
        })
        return manager
    }

    /**
     * Polls every 20 ms for up to 20 seconds, then fails with the events seen so far, which shows
     * how far loading got.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (true) {
            // Robolectric's main looper runs posted work only when idled, so without this step
            // listener callbacks would never run and the condition could never become true.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; events $events" }
            Thread.sleep(20)
        }
    }

    @Test
    fun selectorScriptChoosesTheSlotAd() {
        val manager = startAdManager()
        // The selector as downloaded earlier; it reads and writes the global parameters through `window`.
        File(AdsPrivateApi.getMraidFile(manager).parentFile, "adselectorv2.js").writeText("""
            var adSelector = { getInstance: function () {
              var enabled = {}, shown = 0;
              return {
                getAdList: function () { return [{ id: "ad1", url: "$base/ad.zip", byteSize: ${zip.size} }]; },
                enableAd: function (id) { enabled[id] = true; },
                getAd: function (t) {
                  var pick = enabled.ad1 === true && t.slotName == window.richieGlobalParams("slot");
                  if (pick) shown++;
                  return { id: pick ? "ad1" : "null", currentState: JSON.stringify({ shown: shown }) };
                },
                didShowAdForSlot: function (id, slot) {},
                didNotShowAdForSlot: function (id, slot) { window.setRichieGlobalParams("notShown", id + "@" + slot, 0); },
                getState: function () { return { shown: shown }; },
                setState: function (s) { shown = JSON.parse(s).shown; }
              };
            } };""")
        // The selector's getAd compares the slot it is asked about with this parameter, read
        // through window.richieGlobalParams, so ad1 is picked only for "article".
        manager.setGlobalPersistedParameter("slot", "article")
        var allDownloaded = false
        manager.addSlotListener(object : AdManager.SlotListener {
            override fun onAllAdsDownloaded() { allDownloaded = true }
            override fun onAdAvailable(slotAdFlight: SlotAdFlight?, slotName: String?) {}
        })
        // Starts loading the selector script and downloading the ads it lists; onAllAdsDownloaded
        // flips the flag once ad1's package is on disk.
        manager.setUsesSlotAds()
        waitFor("the selector's ads") { allDownloaded }

        // "front" differs from the slot parameter, so getAd answers id "null", no flight is made,
        // and the selector's shown counter stays at 0.
        assertNull(manager.nextFlightForSlot("front"))
        val flight = manager.nextFlightForSlot("article")!!
        assertEquals("ad1", flight.ad.identifier)
        assertEquals("article", flight.slotName)
        assertTrue(File(flight.ad.dir, "index.html").isFile)
        // A flight dropped before it was shown is reported to the selector as not displayed, once.
        flight.invalidate()
        // Checked without waiting, so the selector's didNotShowAdForSlot call, which stores
        // "id@slot", has run by the time invalidate returns.
        assertEquals("ad1@article", manager.getGlobalPersistedParameter("notShown"))
        val stateFile = File(AdsPrivateApi.getMraidFile(manager).parentFile, "adselectorstatev2.json")
        // The selector state is saved in the background; shown is 1 because only the "article"
        // request picked ad1.
        waitFor("the selector state") { stateFile.isFile && stateFile.readText() == """{"shown":1}""" }
    }

    @Test
    fun adPackageIsDownloadedAndUnzippedWithItsMraid() {
        val manager = startAdManager()
        // The package unpacks into a subdirectory named after its identifier, container/pkg.
        val container = File(app.filesDir, "issue-ads")
        manager.loadAd("pkg", URL("$base/ad.zip"), zip.size.toLong(), container)
        waitFor("the package") { "loaded pkg" in events }

        assertEquals("<html>ad</html>", File(container, "pkg/index.html").readText())
        // The MRAID script from startAdManager is added next to the package's own files.
        assertEquals(mraid, File(container, "pkg/mraid.js").readText())
        assertTrue(manager.hasLoadedAd("pkg", container))
        assertEquals(File(container, "pkg"), manager.getAd("pkg", container)!!.dir)
    }

    @Test
    fun failedPackagesAreReportedAndNotKept() {
        val manager = startAdManager()
        val container = File(app.filesDir, "issue-ads")
        manager.loadAd("missing", URL("$base/missing.zip"), 0, container)
        // The expected size is one byte more than the server sends, so this download fails on the
        // size alone.
        manager.loadAd("wrongsize", URL("$base/ad.zip"), zip.size + 1L, container)
        manager.loadAd("broken", URL("$base/broken.zip"), 0, container) // a zip cut short
        // Counts exactly three failures, one for each package loaded above.
        waitFor("three failures") { events.count { it.startsWith("failed") } == 3 }

        for (id in listOf("missing", "wrongsize", "broken")) {
            assertFalse(id, manager.hasLoadedAd(id, container))
            assertNull(id, manager.getAd(id, container))
            // A failed package leaves no directory behind in the container.
            assertFalse(id, File(container, id).exists())
        }
    }

    @Test
    fun anAdWaitingOnAFailedDownloadOfTheSameUrlFailsToo() {
        val manager = startAdManager()
        manager.loadAd("a", URL("$base/missing.zip"), 0, File(app.filesDir, "first"))
        manager.loadAd("b", URL("$base/missing.zip"), 0, File(app.filesDir, "second")) // waits on a's download
        waitFor("the waiting ad's failure") { "failed b" in events }
        // The first ad's failure is reported as well as the waiting one's.
        assertTrue("failed a" in events)
    }

    @Test
    fun aPackageAlreadyLoadedFromTheSameUrlIsCopiedAndADeletedOneIsGone() {
        val manager = startAdManager()
        val first = File(app.filesDir, "first")
        val second = File(app.filesDir, "second")
        manager.loadAd("a", URL("$base/ad.zip"), zip.size.toLong(), first)
        waitFor("the download") { "loaded a" in events }
        manager.loadAd("b", URL("$base/ad.zip"), zip.size.toLong(), second)
        waitFor("the copy") { "loaded b" in events }

        assertTrue("copy b" in events)
        // The server saw /ad.zip only once: the second load copied the package already loaded from
        // the same URL, as the "copy b" event shows.
        assertEquals(listOf("/ad.zip"), requests.filter { it == "/ad.zip" })
        assertEquals("<html>ad</html>", File(second, "b/index.html").readText())

        manager.deleteAd("a", first)
        // hasLoadedAd turns false as soon as deleteAd returns, while the files are removed later,
        // so the file check has to wait.
        assertFalse(manager.hasLoadedAd("a", first))
        waitFor("the deleted files") { !File(first, "a").exists() }
        // Deleting the first package leaves its copy loaded.
        assertTrue(manager.hasLoadedAd("b", second))
    }

    @Test
    fun aManagerInvalidatedRightAfterItStartsDoesNotThrow() {
        startAdManager().invalidate() // before its analytics store is ready
    }

    @Test
    fun aManagerOnTheSdCardKeepsItsDataThereAndDropsTheLeftoverInternalData() {
        val sdCard = app.getExternalFilesDirs(null)[0]
        // Marking the first external files directory as removable makes it count as an SD card for
        // StorageOption.EXTERNAL.
        ShadowEnvironment.setExternalStorageRemovable(sdCard, true)
        val kept = File(sdCard, "RichieAds-testapp/persisted_ad_parameters.json").apply { parentFile!!.mkdirs(); writeText("{}") }
        val leftover = File(app.filesDir, "RichieAds-testapp").apply { mkdirs() }
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        AdsPrivateApi.createAdManager(app, "testapp", StorageOption.EXTERNAL, AppdataNetworkingPrivateApi.createAppdataNetworking(app))
        (ExecutorPool.fsExecutor as ExecutorService).submit(Callable {}).get() // the background cleanup
        assertTrue(kept.isFile)
        assertFalse(leftover.exists())
    }

    @Test
    fun globalParametersFromTheSelectorExpireAfterTheirTimeAndOthersOutliveARestart() {
        val manager = startAdManager()
        // The script's top-level calls run as soon as it loads: "brief" gets a lifetime of 1 and
        // "lasting" gets 0, and the test shows that 0 outlives a restart.
        File(AdsPrivateApi.getMraidFile(manager).parentFile, "adselectorv2.js").writeText("""
            window.setRichieGlobalParams("brief", "b", 1);
            window.setRichieGlobalParams("lasting", "l", 0);
            var adSelector = { getInstance: function () { return { getAdList: function () { return []; },
              getAd: function () { return { id: "null", currentState: "{}" }; }, getState: function () { return {}; },
              setState: function () {}, enableAd: function () {} }; } };""")
        manager.setUsesSlotAds()
        // A non-null "lasting" shows that the script's top-level code has run.
        waitFor("the selector") { manager.getGlobalPersistedParameter("lasting") != null }
        assertEquals("b", manager.getGlobalPersistedParameter("brief"))
        // Sleeping just over a second lets "brief" expire.
        Thread.sleep(1100)
        assertNull(manager.getGlobalPersistedParameter("brief"))

        val store = File(AdsPrivateApi.getMraidFile(manager).parentFile, "persisted_ad_parameters.json")
        // An expired parameter is also dropped from the stored JSON file, which is written in the
        // background.
        waitFor("the stored parameters") { store.isFile && !store.readText().contains("brief") }
        // A second manager for the same app reads the same store, so a parameter with lifetime 0
        // is still there.
        assertEquals("l", startAdManager().getGlobalPersistedParameter("lasting"))
    }

    @Test
    fun anAdShownBeforeItsPageHasLoadedHearsOfTheLoadFirst() {
        val wrapper = MraidWebViewWrapper(app, Maggio.getGlobalKeyValueStore(app), URLDownloadQueue("Native request queue", app))
        // The ad is marked visible before its page has finished loading.
        wrapper.didAppear()
        val webView = wrapper.webView
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///ad/index.html")
        // When the page finishes, the pending visibility is delivered, so the last URL the web
        // view loaded is the adBecameVisible JavaScript call.
        assertEquals("javascript:richie.sdk.adBecameVisible()", shadowOf(webView).lastLoadedUrl)
    }
}
