/*
 * Starts a local HttpServer that serves a one-article feed and its picture, lets the app's news
 * provider download the feed and the article's assets, and registers that provider as a dynamic
 * feed. A NewsArticleHttpServer is then built over the feed's articles provider and the mraid file
 * provider. Plain HTTP requests check what it returns: the downloaded asset with its content type,
 * an mraid.js with an injected client context, and error statuses for paths the article does not
 * hold. Both servers start before and stop after each test.
 */
package fi.selbenix.maggio.library.news

import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.ExecutorPool
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NewsArticleHttpServerTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val uuid = "c0ffee00-0000-4000-8000-000000000001"
    private lateinit var remote: HttpServer
    private lateinit var articleServer: NewsArticleHttpServer
    /**
     * A few fixed bytes; the test expects them back unchanged with an image/png type.
     */
    private val picture = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

    @Before
    fun startServers() {
        // Port 0 lets the system pick a free port, which the base URL reads back.
        remote = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${remote.address.port}"
        // The article's HTML refers to kuva.png, and its asset list maps that local name to the
        // file on the remote server.
        val feed = """{"articles": [{"id": "$uuid", "title": "Kuvat", "publisher_id": "jl", "list_layout_style": "big",
            "content_html_document": "<html><body><img src=\"kuva.png\"></body></html>",
            "assets": [{"remote_url": "$base/files/kuva.png", "local_name": "kuva.png"}]}]}"""
        remote.createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/feed.json" -> feed.toByteArray()
                "/files/kuva.png" -> picture
                else -> null
            }
            // A length of -1 sends no body, which is what the 404 for unknown paths gets.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            // Closing the response stream ends the exchange, also when nothing was written.
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        remote.start()

        // The swiper of a feed: its provider downloads the feed, the article's assets and serves them.
        val feedUrl = "$base/feed.json"
        val provider = configureNews(app).getNewsFeedProvider(feedUrl, null as NewsFeedMergeConfiguration?)
        // The feed is downloaded synchronously, and single() requires exactly one article in it.
        val article = provider.downloadFeed()!!.articles!!.single()
        var assetsDone = false
        // always sets the flag whether the download succeeds or fails; the 200 check in the test
        // shows that it succeeded.
        provider.downloadArticleAssets(article, NewsArticleAssetType.ASSETS, true).always { assetsDone = true }
        idleUntil { assetsDone }
        NewsArticlesSwiperContentProviderFactoryHolder.addDynamicFeed(feedUrl, provider)
        // A known mraid.js is placed in filesDir; the served script is later expected to begin
        // with this text.
        File(app.filesDir, "mraid.js").writeText("var richie = {};")
        articleServer = NewsArticleHttpServer(
            NewsArticlesSwiperContentProviderFactoryHolder.getDynamicFeedArticlesProvider(feedUrl),
            NewsFeedProviderFactoryHolder.factory!!.mraidFileProvider,
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor,
            null,
        )
        articleServer.start()
    }

    @After
    fun stopServers() {
        articleServer.stop()
        remote.stop(0)
    }

    /**
     * Returns status, content type and body; a missing stream gives an empty body.
     */
    private fun get(path: String): Triple<Int, String?, ByteArray> {
        val connection = URL("http://localhost:${articleServer.getListeningPort()}$path").openConnection() as HttpURLConnection
        val status = connection.responseCode
        // HttpURLConnection throws from inputStream for statuses of 400 and above, so errorStream
        // is read for those.
        val body = (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        return Triple(status, connection.contentType, body)
    }

    @Test
    fun servesTheArticlesAssetsAndMraid() {
        // Asset paths are the article id followed by the asset's local name.
        val (status, type, body) = get("/$uuid/kuva.png")
        assertEquals(200, status)
        assertEquals("image/png", type)
        assertEquals(picture.toList(), body.toList())

        val mraid = get("/$uuid/injectionContext-none/mraid.js")
        assertEquals(200, mraid.first)
        val script = String(mraid.third)
        // Leading whitespace is allowed: the check starts at the first non-blank character.
        assertTrue(script, script.startsWith("var richie = {};", script.indexOfFirst { !it.isWhitespace() }))
        // The injected context lists no local news ids.
        assertTrue(script, script.contains("richie.injectedClientContext = {\"richie_local_news_ids\":[]}"))
    }

    @Test
    fun refusesWhatTheArticleDoesNotHold() {
        // An article id alone or an unknown id is a bad request; an unknown file, a path climbing
        // out with .. and a first segment that is no article id are not found.
        val statuses = listOf(
            "/$uuid" to 400,
            "/c0ffee00-0000-4000-8000-0000000000ff/kuva.png" to 400,
            "/$uuid/muu.png" to 404,
            "/$uuid/app-assets/../../mraid.js" to 404,
            "/global/kuva.png" to 404,
        )
        // The pairs are compared whole, so a failure shows the status of every path at once.
        assertEquals(statuses, statuses.map { (path, _) -> path to get(path).first })
    }
}
