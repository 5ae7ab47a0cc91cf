/*
 * Tests the metered news paywall and one full app start with a paywall configured. configure
 * parses a meter config from JSON and builds an entitlements provider whose only variable answer
 * is product access. It hands both to NewsPaywallHolder and returns the paywall the holder now
 * has, so each call replaces the previous paywall. Read counts live in
 * SharedPreferencesMeterDataStore, so they carry over from one configure call to the next within a
 * test. That is how a restart within the month is simulated. The last test runs in its own sandbox
 * with an edited copy of the stub server's data.
 */
package fi.selbenix.maggio.library.paywall

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.util.ParseUtils
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.MaggioStandalone
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsFeedParser
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState.HAS_ACCESS
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState.METERED_PAYWALL_FULL
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState.METERED_PAYWALL_NEEDS_ENTITLEMENTS
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState.NEEDS_PREMIUM_ACCESS
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.stubserver.StubServer
import java.io.File
import java.nio.file.Files
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NewsPaywallTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Indexes 0 and 2 have no metered_paywall. Index 1 is "metered", 3 is "free" and 4 is
     * "no_access". The tests rely on this order.
     */
    private val articles: List<NewsArticle> = NewsFeedParser.parseNewsFeed("""{"articles": [
        {"id": "a0000000-0000-4000-8000-000000000001", "publisher_id": "jl", "list_layout_style": "small", "title": "1"},
        {"id": "a0000000-0000-4000-8000-000000000002", "publisher_id": "jl", "list_layout_style": "small", "title": "2", "metered_paywall": "metered"},
        {"id": "a0000000-0000-4000-8000-000000000003", "publisher_id": "jl", "list_layout_style": "small", "title": "3"},
        {"id": "a0000000-0000-4000-8000-000000000004", "publisher_id": "jl", "list_layout_style": "small", "title": "4", "metered_paywall": "free"},
        {"id": "a0000000-0000-4000-8000-000000000005", "publisher_id": "jl", "list_layout_style": "small", "title": "5", "metered_paywall": "no_access"}]}""").articles!!.toList()

    /** The meter the launch builds from the app config's paywall configuration. */
    private fun configure(requiredEntitlements: String = "", owned: Set<String> = emptySet(), global: List<String>? = null): NewsPaywall {
        // requiredEntitlements is spliced raw into a JSON array, so callers pass quoted strings:
        // "\"plus\"" gives ["plus"], and the empty default gives []. The meter allows 2 free
        // articles per calendar month.
        val config = ParseUtils.parseFromJSON("""{"free_articles_for_period": 2, "calendar_period": "month",
            "display_config": {"meter_free_articles_text": {"other": "%d free articles left", "one": "%d free article left"}},
            "required_entitlements": [$requiredEntitlements]}""", NewsPaywallMeterConfig::class.java)
        // Answers HAS_ACCESS only for products in owned. Everything else is NO_ACCESS, and
        // listener registration is ignored.
        val entitlements = object : IssueAccessInformationProvider {
            override fun accessToEverything() = IssueAccess.NO_ACCESS
            override fun accessToProduct(productTag: String) = if (productTag in owned) IssueAccess.HAS_ACCESS else IssueAccess.NO_ACCESS
            override fun accessToIssue(catalogEntry: CatalogEntry) = IssueAccess.NO_ACCESS
            override val identifier get() = EntitlementsSource.NONE
            override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {}
            override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {}
        }
        // global lists entitlements that open every article on their own.
        NewsPaywallHolder.configure(app, config, MultiEntitlementsProvider(listOf(entitlements)), global)
        return NewsPaywallHolder.paywall!!
    }

    /**
     * One state per article, in the order of articles.
     */
    private fun NewsPaywall.states() = articles.map { accessStateForArticle(it) }

    @Test
    fun theMeterCountsAndBlocksPerMonth() {
        val paywall = configure()
        var changes = 0
        val listener = object : NewsPaywallStateListener {
            override fun newsPaywallDidChangeState(newsPaywall: NewsPaywall) { changes++ }
        }
        paywall.addStateListener(listener)
        // A fresh meter with 2 free reads and nothing read yet lets the first article through the
        // meter.
        assertEquals(CAN_BE_ACCESSED_VIA_METERED_PAYWALL, paywall.accessStateForArticle(articles[0]))

        paywall.requestMeteredAccessToArticle(articles[0])
        // After one of two reads, 1 remains, so the "one" plural form is used with %d filled as 1.
        assertEquals("1 free article left", paywall.remainingFreeArticlesStateText)
        paywall.requestMeteredAccessToArticle(articles[1])
        paywall.requestMeteredAccessToArticle(articles[2])
        // Three requests but two changes. The reads go 2 → 1 → 0, and the third request finds 0
        // left, so it is refused without notifying.
        assertEquals(2, changes)
        // Requesting articles[1], which is marked "metered", also counts against the meter.
        assertEquals(0, paywall.numberOfRemainingFreeArticles)
        assertEquals(listOf(HAS_ACCESS, HAS_ACCESS, METERED_PAYWALL_FULL), paywall.states().take(3))

        // The count is kept over a restart within the month.
        assertEquals(METERED_PAYWALL_FULL, configure().accessStateForArticle(articles[2]))

        // Counts stored in an earlier month no longer apply.
        val store = SharedPreferencesMeterDataStore(app)
        // The whole stored record is read, its CalendarPeriod is moved back one month, and it is
        // written back under the same key.
        val stored = store.get("RichieNewsPaywall")!!.toMutableMap()
        stored["CalendarPeriod"] = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.timeInMillis
        store.set("RichieNewsPaywall", stored)
        val nextMonth = configure()
        // A record from an earlier period is ignored, so the meter is full again at 2.
        assertEquals(2, nextMonth.numberOfRemainingFreeArticles)
        assertEquals(CAN_BE_ACCESSED_VIA_METERED_PAYWALL, nextMonth.accessStateForArticle(articles[2]))
    }

    @Test
    fun freePremiumAndEntitledArticlesPassTheMeterBy() {
        val paywall = configure()
        // Without using the meter, the "free" article is open and the "no_access" one needs
        // premium access.
        assertEquals(listOf(HAS_ACCESS, NEEDS_PREMIUM_ACCESS), paywall.states().drop(3))
        paywall.requestMeteredAccessToArticle(articles[3])
        paywall.requestMeteredAccessToArticle(articles[4])
        // Requests for the free and premium articles consume nothing, so both reads remain.
        assertEquals(2, paywall.numberOfRemainingFreeArticles)

        // A meter with required entitlements is open only to their owners.
        assertEquals(METERED_PAYWALL_NEEDS_ENTITLEMENTS, configure("\"plus\"").accessStateForArticle(articles[0]))
        // The same required entitlement, now owned, opens the meter again.
        assertEquals(CAN_BE_ACCESSED_VIA_METERED_PAYWALL, configure("\"plus\"", setOf("plus")).accessStateForArticle(articles[0]))

        // A global access entitlement opens every article.
        assertEquals(List(5) { HAS_ACCESS }, configure(owned = setOf("all"), global = listOf("all")).states())
    }

    /**
     * An app config with a paywall meter and an asset pack with a welcome page, but without iap_products and without
     * entitlements_worker_url: the library opens and presents the welcome page. The app starts in its own sandbox.
     */
    @Test
    @Config(application = LibraryApplication::class, instrumentedPackages = ["sandbox.NewsPaywallTest"])
    @ConscryptMode(ConscryptMode.Mode.OFF)
    fun anAppWithAPaywallAndAWelcomePageButNoProductsOrWorkerStarts() {
        // Works on a temporary copy so the edits below do not touch the shared stub data. The
        // finally block deletes it.
        val data = Files.createTempDirectory("paywall-data").toFile()
        StubServer.defaultDataDir().toFile().copyRecursively(data)
        val appConfig = File(data, "appconfig.json")
        // A plain text replace inserts the paywall block right after is_iap_enabled. It takes
        // effect only if that exact text, including the comma, appears in the copied
        // appconfig.json.
        appConfig.writeText(appConfig.readText().replace("\"is_iap_enabled\": false,", """"is_iap_enabled": false,
            "paywall": {"display_config": {"no_news_access_paywall": {"title": "Tilaa", "text": "Tilaa lehti"}},
              "meter": {"free_articles_for_period": 2, "calendar_period": "month",
                "display_config": {"meter_free_articles_text": {"other": "%d free articles left"}}}},"""))
        File(data, "assetpack/first-launch-welcome-screen.html").writeText("<html><body>Tervetuloa</body></html>")
        // AppStart.prepare serves the edited copy. The finally block stops the server.
        val server = AppStart.prepare(data.toPath())
        try {
            MaggioStandalone.startResettingApp()
            Robolectric.buildActivity(LaunchActivity::class.java).setup()
            val application = shadowOf(RuntimeEnvironment.getApplication())
            // Waits up to 120 s while the launch runs, until LaunchActivity starts its next
            // activity.
            assertTrue(AppStart.runLooperUntil(120_000) { application.peekNextStartedActivity() != null })
            // The intent LaunchActivity started is reused to build LibraryActivity, as the app
            // would have opened it.
            val library = Robolectric.buildActivity(LibraryActivity::class.java, application.nextStartedActivity).setup().get()
            // Depth-first walk of the view tree that collects every WebView.
            fun webViews(view: View): List<View> = if (view is WebView) listOf(view)
                else if (view is ViewGroup) (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) } else emptyList()
            // The welcome page is shown in a WebView, so at least one must appear within 10 s.
            assertTrue(AppStart.runLooperUntil(10_000) { webViews(library.window.decorView).isNotEmpty() })
            // A callback link the page does not know is passed over without a crash.
            val webView = webViews(library.window.decorView).first() as WebView
            // The test passes if this call returns without throwing.
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "maggio-callback://app/unknown")
        } finally {
            server.stop()
            data.deleteRecursively()
        }
    }
}
