/*
 * Tests the news feed path against local HTTP servers. A provider from configureNews downloads,
 * parses and caches a feed. It can merge extra JSON into the feed through a script and pass it
 * through the app's JavaScript filter. The tests check what reaches the caller. Each test gets a
 * new StubServer, and teardown stops it along with any merge HttpServer. Cached feeds and their
 * etags outlast a provider, so tests that need a fresh download delete the "news" folder under
 * filesDir before building the next provider.
 */
package fi.selbenix.maggio.library.news

import com.sun.net.httpserver.HttpServer
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Single
import fi.selbenix.stubserver.StubServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NewsFeedDownloadTest {
    private lateinit var server: StubServer
    /**
     * Only tests that call startMergeServer set this, so teardown stops it only when it is
     * present, with no delay.
     */
    private var mergeServer: HttpServer? = null
    /**
     * A getter rather than a stored value, so every use reads the application Robolectric
     * currently runs.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StubServer().start()
    }

    @After
    fun stopServers() {
        server.stop()
        mergeServer?.stop(0)
    }

    /**
     * Binds to port 0 on loopback so the OS picks a free port, and serves the fixed status and
     * body only at /extra.json. Any other path gets the server's default 404. The URL is built
     * from the port actually bound.
     */
    private fun startMergeServer(status: Int, body: String): URL {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/extra.json") { exchange ->
            val bytes = body.toByteArray()
            // The length is the UTF-8 byte count, not the character count, so a body such as
            // "Lisätty" (7 characters, 8 bytes) is sent whole.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        mergeServer = http
        return URL("http://127.0.0.1:${http.address.port}/extra.json")
    }

    @Test
    fun downloadsAndParsesTheFeed() {
        // The null cast selects the overload that takes a merge configuration rather than the
        // Single<MergeCaller> one.
        val provider = configureNews(app).getNewsFeedProvider(FEED_URL, null as NewsFeedMergeConfiguration?)
        val feed = provider.downloadFeed()!!

        assertEquals(listOf("Kirjaston aukioloajat muuttuvat", "Hiihtoladut avataan viikonloppuna"), feed.articles!!.map { it.title })
        assertEquals(FEED_URL, feed.url)
        assertEquals(listOf("joroistenlehti-1001", "joroistenlehti-1002"), feed.articles!!.map { it.publisherId })
        // Only the hash's length of 32 characters is checked, not its value.
        assertEquals(32, feed.contentHash!!.length)
        // The raw values keep the light fields and drop the article HTML.
        val raw = feed.articles!![0].rawValues!!
        assertEquals("Kunta", raw["kicker"])
        assertNull(raw["content_html_document"])
        // Exactly one request shows that downloading and parsing took one fetch.
        assertEquals(1, server.requests("/feeds/news.json").size)
        // assertSame requires the provider to keep the very object it returned, not a copy.
        assertSame(feed, provider.lastSuccessfulUpdate)
    }

    @Test
    fun aFailedDownloadKeepsTheLastGoodFeed() {
        val provider = configureNews(app).getNewsFeedProvider(FEED_URL, null as NewsFeedMergeConfiguration?)
        val first = provider.downloadFeed()!!
        // From here on the stub answers 500 for this path.
        server.answer("/feeds/news.json", 500)
        // Identity, not equality: the failed download hands back the earlier object itself.
        assertSame(first, provider.downloadFeed())

        // After a restart the cached feed (saved with its etag) stands in for the failed download.
        val restarted = configureNews(app).getNewsFeedProvider(FEED_URL, null as NewsFeedMergeConfiguration?)
        assertEquals(first.articles!!.map { it.title }, restarted.downloadFeed()!!.articles!!.map { it.title })

        // A fresh provider with nothing kept reports the failure as null.
        val other = configureNews(app).getNewsFeedProvider("https://appdata.example/feeds/missing.json", null as NewsFeedMergeConfiguration?)
        // This URL was never downloaded before, so there is neither a cached feed nor a last
        // success to fall back on.
        assertNull(other.downloadFeed())
    }

    @Test
    fun aFrontImageDownloadedLaterReachesTheRowWaitingForIt() {
        // Here the merge server acts as the feed server. Its single article carries a
        // list_image_url for the front image download.
        val feedUrl = startMergeServer(200, """{"articles": [{"id": "0b0e5d1c-1f5e-4a61-9d2c-4b7a44c8b7a2", "publisher_id": "jl",
            "list_layout_style": "small", "title": "ok", "list_image_url": "https://appdata.selbenix.fi/assetpack/AppLogo-48h.png"}]}""").toString()
        // Rooted under filesDir, so store.feedPath(feedUrl) gives the per-feed folder checked
        // below.
        val store = NewsFeedFrontImagesStore(File(app.filesDir, "news_front_images").absolutePath)
        val provider = configureNews(app, imageStore = store).getNewsFeedProvider(feedUrl, null as NewsFeedMergeConfiguration?)
        val article = provider.downloadFeed()!!.articles!!.single()
        // The listener collects paths in a concurrent list, because the callback and the polling
        // in idleUntil may run on different threads.
        val row = object : NewsFeedFrontImagesStore.NewsFeedFrontImagesStoreListener {
            val paths = CopyOnWriteArrayList<String>()
            override fun imageAvailableAtPath(path: String) { paths.add(path) }
        }
        // Registered after the feed download and before the photo download, so it is in place when
        // the image arrives.
        store.addListener(row)

        provider.downloadSectionFrontPhotos(true)
        idleUntil { row.paths.isNotEmpty() }
        // A row waits for its article's path in the feed's front image folder (NewsFeedProviderFactory.imageLoaderFactory).
        assertEquals(File(store.feedPath(feedUrl), article.uuid().toString()).absolutePath, row.paths.single())
    }

    @Test
    fun parsingKeepsOnlyItemsTheListCanShow() {
        // Four items go in and one comes out. The second has an id that is not a UUID, the third a
        // blank publisher_id, and the fourth no list_layout_style.
        val feed = NewsFeedParser.parseNewsFeed("""{"articles": [
            {"id": "0b0e5d1c-1f5e-4a61-9d2c-4b7a44c8b7a2", "publisher_id": "jl", "list_layout_style": "small", "title": "ok",
             "external_browser_url": "https://example.org/a", "content_html_document": "<p>x</p>"},
            {"id": "ei-uuid", "publisher_id": "jl", "list_layout_style": "small"},
            {"id": "0b0e5d1c-1f5e-4a61-9d2c-4b7a44c8b7a3", "publisher_id": " ", "list_layout_style": "small"},
            {"id": "0b0e5d1c-1f5e-4a61-9d2c-4b7a44c8b7a4", "publisher_id": "jl"}]}""")
        val article = feed.articles!!.single()
        assertEquals("ok", article.title)
        // An article opened in the browser keeps no content of its own.
        assertNull(article.contentHTMLDocument)
        // A document without "articles" throws; it does not yield an empty feed.
        assertThrows(Exception::class.java) { NewsFeedParser.parseNewsFeed("""{"section": {}}""") }
    }

    @Test
    fun mergesTheFeedWithItsScript() {
        val extra = startMergeServer(200, """{"title": "Lisätty"}""")
        // The script gets the downloaded feed as an object in inputs[0] and each extra input as a
        // raw string after it, hence JSON.parse(inputs[1]).
        val script = """function merge(inputs) {
            var feed = inputs[0]; var extra = JSON.parse(inputs[1]);
            feed.articles.push({id: "0b0e5d1c-1f5e-4a61-9d2c-4b7a44c8b7a1", title: extra.title,
                publisher_id: "jl", list_layout_style: "small"});
            return feed; }"""
        val factory = configureNews(app, mapOf("merge.js" to script))
        val provider = factory.getNewsFeedProvider(FEED_URL, NewsFeedMergeConfiguration("merge.js", 5, listOf(extra)))
        val feed = provider.downloadFeed()!!

        // The merged article is appended after the two downloaded ones, in script order.
        assertEquals(listOf("Kirjaston aukioloajat muuttuvat", "Hiihtoladut avataan viikonloppuna", "Lisätty"), feed.articles!!.map { it.title })
    }

    @Test
    fun aFailingMergeGivesTheFeedAsDownloaded() {
        val extra = startMergeServer(200, "{}")
        // Three ways to fail. The configuration names a script that is not provided, the script
        // throws, or the extra input URL points at a path the merge server does not serve, so it
        // gets a 404.
        val cases = listOf(
            NewsFeedMergeConfiguration("missing.js", 5, listOf(extra)) to "",
            NewsFeedMergeConfiguration("merge.js", 5, listOf(extra)) to "function merge(inputs) { throw new Error('x'); }",
            NewsFeedMergeConfiguration("merge.js", 5, listOf(URL(extra, "/none.json"))) to "function merge(inputs) { return {articles: []}; }",
        )
        for ((config, script) in cases) {
            // Clears the kept feed so each case downloads afresh rather than returning an earlier
            // result.
            File(app.filesDir, "news").deleteRecursively()
            val provider = configureNews(app, mapOf("merge.js" to script)).getNewsFeedProvider(FEED_URL, config)
            // The configuration's text is the assertion message, so a failure names its case.
            assertEquals(config.toString(), 2, provider.downloadFeed()!!.articles!!.size)
        }
    }

    @Test
    fun theAppsFilterTransformsTheFeed() {
        // Drops articles whose kicker is "Urheilu". Only the first downloaded title survives.
        val filter = """function filter(id, feed, context) {
            feed.articles = feed.articles.filter(function (a) { return a.kicker != "Urheilu"; }); return feed; }"""
        val provider = configureNews(app, filterJs = filter).getNewsFeedProvider(FEED_URL, null as NewsFeedMergeConfiguration?)
        assertEquals(listOf("Kirjaston aukioloajat muuttuvat"), provider.downloadFeed()!!.articles!!.map { it.title })

        // A filter that fails leaves the feed as downloaded.
        File(app.filesDir, "news").deleteRecursively()
        // feed.none is undefined, so reading .articles from it throws inside the filter.
        val failing = configureNews(app, filterJs = "function filter(id, feed, context) { return feed.none.articles; }")
        assertEquals(2, failing.getNewsFeedProvider(FEED_URL, null as NewsFeedMergeConfiguration?).downloadFeed()!!.articles!!.size)
    }

    @Test
    fun searchFillsTheUrlTemplate() {
        // The factory is built only for its setup; the interactor below does not take it.
        configureNews(app)
        val interactor = SearchNewsInteractor("https://appdata.example/feeds/news.json?q={{query}}&n=20", null)
        val results = mutableListOf<SearchNewsInteractor.SearchResult>()
        // Subscribes before update so the result emitted for the query is collected.
        interactor.getContentAvailable().subscribe { results.add(it) }

        interactor.update("hiihto & latu")
        idleUntil { results.isNotEmpty() }

        // "hiihto & latu" is form-encoded into the template: spaces become "+" and "&" becomes
        // "%26", so it does not split the query string.
        assertEquals("q=hiihto+%26+latu&n=20", server.requests("/feeds/news.json").single().query)
        assertEquals(2, results.single().feed!!.articles!!.size)
    }

    @Test
    fun aMergeWhoseScriptsCannotBeReadStillReportsTheFeed() {
        // A merge whose MergeCaller itself fails to load, as opposed to a script that fails while
        // running.
        val provider = configureNews(app).getNewsFeedProvider(FEED_URL, Single.error<MergeCaller>(Exception("no assets")))
        // Nothing was kept before, so the failed merge reports no feed; but it does report.
        assertNull(provider.downloadFeed())
    }
}
