/*
 * Tests Fetch against a local HTTP server that each test starts on a free loopback port. The
 * server answers from the served map and logs every path it is asked for. download() starts a
 * manifest download, then pumps the paused main looper until the delegate reports an outcome. The
 * tests then check that outcome, the files on disk and the request log. The log is shared by all
 * downloads in one test, so its counts add up across calls.
 */
package fi.selbenix.richiefetch

import android.app.Application
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi
import fi.selbenix.richiefetch.download.Download
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FetchTest {
    /**
     * The manifest lists a.txt with a size of 10, which is the length of "first file", and
     * img/b.css, to be saved under its path style/b.css. broken.json has a number where the file
     * list belongs, and gone.json names a file the server does not have.
     */
    private val served = mapOf(
        "/pack/manifest.json" to """{"files": [{"url": "a.txt", "size": 10}, {"url": "img/b.css", "path": "style/b.css"}]}""",
        "/pack/a.txt" to "first file", "/pack/img/b.css" to "body { color: red }",
        "/pack/broken.json" to """{"files": 3}""", "/pack/gone.json" to """{"files": [{"url": "gone.txt"}]}""")
    /**
     * Synchronized because the server's handler thread adds paths while the test thread reads
     * them.
     */
    private val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val app: Application = RuntimeEnvironment.getApplication()
    private val networking = AppdataNetworkingPrivateApi.createAppdataNetworking(app)

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port; it is read back into base once the server has
        // started.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests.add(path)
            val body = served[path]?.toByteArray()
            // For a path not in the map the length is -1, which tells HttpServer that no body
            // follows the 404.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Each call builds a new Fetch on the same two folders, so a second instance stands for the
     * app after a restart.
     */
    private fun newFetch() = Fetch(File(app.filesDir, "fetch"), File(app.cacheDir, "fetch"), networking)

    /**
     * Records the delegate's callbacks: outcome stays null until success or failure is reported,
     * and paths collects every relative path written.
     */
    private class Result : Download.DownloadDelegate {
        var outcome: String? = null
        val paths = mutableListOf<String>()
        override fun onDownloadFail(download: Download, error: Exception?) { outcome = "fail" }
        override fun onDownloadProgress(download: Download, bytesDownloaded: Long, totalBytes: Long) {}
        override fun onDownloadSuccess(download: Download) { outcome = "success" }
        override fun onFileDownloadedToRelativePath(download: Download, relativePath: String) { paths.add(relativePath) }
    }

    private fun download(fetch: Fetch, manifestUrl: String, manifestName: String, folder: File): Result {
        val result = Result()
        assertNotNull(fetch.startDownloadingManifest(manifestUrl, File(app.filesDir, manifestName).path, folder.path, result))
        val end = System.currentTimeMillis() + 20000
        while (result.outcome == null) {
            shadowOf(Looper.getMainLooper()).idle()
            // The timeout message carries the request log, to show how far the download got.
            check(System.currentTimeMillis() < end) { "Timed out; requests $requests" }
            Thread.sleep(20)
        }
        return result
    }

    @Test
    fun manifestFilesLandInTheFolder() {
        val folder = File(app.filesDir, "pack1")
        val result = download(newFetch(), "$base/pack/manifest.json", "pack1.manifest", folder)

        assertEquals("success", result.outcome)
        assertEquals(setOf("a.txt", "style/b.css"), result.paths.toSet())
        assertEquals("first file", File(folder, "a.txt").readText())
        assertEquals("body { color: red }", File(folder, "style/b.css").readText())
    }

    @Test
    fun filesAndManifestAlreadyOnDiskAreReusedAlsoAfterARestart() {
        val fetch = newFetch()
        val pack1 = File(app.filesDir, "pack1")
        download(fetch, "$base/pack/manifest.json", "pack1.manifest", pack1)
        // Three requests: the manifest and its two files.
        assertEquals(3, requests.size)

        // The saved manifest again, into another folder: the files are copied from the first one.
        assertEquals("success", download(fetch, "$base/pack/manifest.json", "pack1.manifest", File(app.filesDir, "pack2")).outcome)
        // Still three: the manifest saved as pack1.manifest is reused, and the files are copied
        // from pack1 without any request.
        assertEquals(3, requests.size)
        assertEquals("first file", File(app.filesDir, "pack2/a.txt").readText())
        // A new manifest file is fetched, but not its files.
        assertEquals("success", download(fetch, "$base/pack/manifest.json", "pack3.manifest", File(app.filesDir, "pack3")).outcome)
        // drop(3) leaves only the requests made by this call.
        assertEquals(listOf("/pack/manifest.json"), requests.drop(3))
        assertEquals("body { color: red }", File(app.filesDir, "pack3/style/b.css").readText())

        // After a restart the files already in place are kept; only the one of the wrong size is fetched again.
        File(pack1, "a.txt").writeText("stale")
        assertEquals("success", download(newFetch(), "$base/pack/manifest.json", "pack1.manifest", pack1).outcome)
        // The count stood at 4 before this call. Only a.txt is fetched, because "stale" is 5 bytes
        // against the listed size of 10; b.css has no size in the manifest and is kept.
        assertEquals(listOf("/pack/a.txt"), requests.drop(4))
        assertEquals("first file", File(pack1, "a.txt").readText())
    }

    @Test
    fun aMissingOrBrokenManifestOrFileFailsTheDownload() {
        val fetch = newFetch()
        assertEquals("fail", download(fetch, "$base/pack/none.json", "none.manifest", File(app.filesDir, "none")).outcome)
        // A manifest that fails to download is not saved under its name.
        assertFalse(File(app.filesDir, "none.manifest").exists())

        assertEquals("fail", download(fetch, "$base/pack/broken.json", "broken.manifest", File(app.filesDir, "broken")).outcome)
        assertFalse(File(app.filesDir, "broken.manifest").exists())
        val gone = download(fetch, "$base/pack/gone.json", "gone.manifest", File(app.filesDir, "gone"))
        assertEquals("fail", gone.outcome)
        // gone.txt was answered with 404, so no file of that name is left in the folder.
        assertFalse(File(app.filesDir, "gone/gone.txt").exists())
    }

    @Test
    fun aCancelledDownloadReportsNothingAndLeavesNoFiles() {
        val result = Result()
        val folder = File(app.filesDir, "cancelled")
        // The handle is cancelled right after the start, before the looper has run anything.
        newFetch().startDownloadingManifest("$base/pack/manifest.json", File(app.filesDir, "c.manifest").path, folder.path, result)!!.cancel()
        // Pumps the looper for 1.5 seconds, so that any callback that was still queued has a
        // chance to arrive.
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertNull(result.outcome)
        assertFalse(File(folder, "a.txt").exists())
    }
}
