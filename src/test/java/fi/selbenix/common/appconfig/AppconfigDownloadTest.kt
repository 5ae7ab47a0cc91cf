/*
 * Runs AppconfigDownload against a local server that plays ETag revalidation. It answers 304 when
 * the request carries the ETag it handed out, and 200 with the config and that ETag otherwise. The
 * tests check that the config is stored, that a later fetch sends the ETag and counts as not
 * modified, and that no request is made offline.
 */
package fi.selbenix.common.appconfig

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import fi.selbenix.common.LocalHttpServer
import fi.selbenix.common.awaitOnMainLooper
import fi.selbenix.common.networking.EtagDownload.Result
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.respond
import fi.selbenix.common.urldownload.URLDownloadQueue
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppconfigDownloadTest {
    private val json = """{"server_name": "joroistenlehti", "dist_api_version": 4,
        "app_content_url": "https://appdata.example/content", "app_content_compositions": [],
        "book_prefix_url": "https://appdata.example/books"}"""
    /**
     * The If-None-Match value must match exactly, quotes included, for the server to answer 304.
     */
    private val server = LocalHttpServer { exchange ->
        if (exchange.requestHeaders.getFirst("If-None-Match") == "\"c1\"") exchange.respond(304, null)
        else exchange.respond(200, json.toByteArray(), "ETag" to "\"c1\"")
    }
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = app.getSharedPreferences("appconfig", Context.MODE_PRIVATE)
    private val store = AppconfigStore(preferences)
    private val queue = URLDownloadQueue("appconfig", app)
    private val download = AppconfigDownload(URL(server.url("/config/v1?bundle_identifier=fi.joroistenlehti")),
        queue.urlDownloadFactory, queue, store, preferences, NetworkStateProvider(app))

    @After
    fun tearDown() = server.stop()

    private fun fetch(): Result {
        var result: Result? = null
        // fetch returns the Result given to the callback; results reach the callback through the
        // main looper.
        download.download { result = it }
        awaitOnMainLooper { result != null }
        return result!!
    }

    @Test
    fun downloadsAndStoresTheConfigThenAsksWithItsEtag() {
        assertEquals(Result.SUCCESS, fetch())
        assertEquals("joroistenlehti", store.appconfig!!.serverName)
        // The first request has no stored ETag, so it sends no If-None-Match.
        assertNull(server.received[0].headers.getFirst("If-None-Match"))

        assertEquals(Result.NOT_MODIFIED, fetch())
        assertEquals("\"c1\"", server.received[1].headers.getFirst("If-None-Match"))
        // A new store built on the same preferences still holds the config after the 304, so a
        // not-modified answer keeps the stored copy.
        assertEquals("joroistenlehti", AppconfigStore(preferences).appconfig!!.serverName)
    }

    @Test
    fun failsWithoutAskingWhenOffline() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the download fails before any request is sent.
        shadowOf(connectivity).setActiveNetworkInfo(null)

        assertEquals(Result.FAILED, fetch())
        assertTrue(server.received.isEmpty())
    }
}
