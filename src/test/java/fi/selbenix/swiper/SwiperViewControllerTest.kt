/*
 * Tests how SwiperViewController puts slot ads between the pages of a swiper. Each test sets up an
 * ad manager whose stored selector script offers one ad, a zip fetched from a local server, and
 * waits until the ad is downloaded. It then shows a three-page swiper in an activity and moves
 * between pages, waiting each time until the ad views in the pager have content. Two index spaces
 * are checked: controller.swiperView counts the ad pages, while controller.swiper and the delegate
 * use origin indexes. The selector writes every shown or unshown ad into global parameters, and
 * the tests read those back from the manager.
 */
package fi.selbenix.swiper

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.StorageOption
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SwiperViewControllerTest {
    /**
     * An in-memory zip holding a single index.html, which the server sends as the ad's body.
     */
    private val zip = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("index.html")); it.write("<html>ad</html>".toByteArray()) }
    }.toByteArray()
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // Port 0 picks a free port, which the selector script below puts into the ad's URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/ad.zip") { exchange ->
            exchange.sendResponseHeaders(200, zip.size.toLong())
            exchange.responseBody.write(zip)
            exchange.close()
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Runs the queued main-looper work and checks the condition after each pass, failing after 20
     * seconds.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(20)
        }
    }

    /** Ads as the app starts them, with a stored selector that picks "ad1" for every slot once it is loaded. */
    private fun adManagerWithASlotAd(app: Application): AdManager {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val manager = AdsPrivateApi.createAdManager(app, "testapp", StorageOption.INTERNAL,
            AppdataNetworkingPrivateApi.createAppdataNetworking(app))
        // Written next to the MRAID file as the stored selector. getAd answers with the id "null"
        // until enableAd has been called. The two did...ForSlot callbacks store "id@slot" under
        // shown or notShown.
        File(AdsPrivateApi.getMraidFile(manager).parentFile, "adselectorv2.js").writeText("""
            var adSelector = { getInstance: function () {
              var enabled = false;
              return {
                getAdList: function () { return [{ id: "ad1", url: "http://127.0.0.1:${server.address.port}/ad.zip" }]; },
                enableAd: function (id) { enabled = true; },
                getAd: function (t) { return { id: enabled ? "ad1" : "null", currentState: "{}" }; },
                didShowAdForSlot: function (id, slot) { window.setRichieGlobalParams("shown", id + "@" + slot, 0); },
                didNotShowAdForSlot: function (id, slot) { window.setRichieGlobalParams("notShown", id + "@" + slot, 0); },
                getState: function () { return {}; },
                setState: function (s) {}
              };
            } };""")
        // loaded is set by onAllAdsDownloaded; setUsesSlotAds is called only after the listener is
        // added, so the event cannot be missed.
        var loaded = false
        manager.addSlotListener(object : AdManager.SlotListener {
            override fun onAllAdsDownloaded() { loaded = true }
            override fun onAdAvailable(slotAdFlight: SlotAdFlight?, slotName: String?) {}
        })
        manager.setUsesSlotAds()
        idleUntil { loaded }
        return manager
    }

    /** A swiper of three plain pages with slot ads, shown in an activity; returns it and the origin pages that appeared. */
    private fun showSwiper(manager: AdManager): Pair<SwiperViewController, List<Int>> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val appeared = mutableListOf<Int>()
        // Three text pages. The listener is ignored, so the origin page count stays at 3.
        val dataSource = object : Swiper.DataSource {
            override fun getPageCount() = 3
            override fun getContentForPage(pageIndex: Int, context: Context): View = TextView(context).apply { text = "page $pageIndex" }
            override fun onDidRemovePage(view: View, pageIndex: Int) {}
            override fun setListener(listener: Swiper.DataSource.Listener) {}
        }
        val delegate = object : Swiper.Delegate {
            override fun onPageDidAppear(pageIndex: Int) { appeared.add(pageIndex) }
            override fun onPageDidDisappear(pageIndex: Int) {}
            override fun onPan(panRatio: Float, leftPageIndex: Int, rightPageIndex: Int) {}
        }
        val controller = SwiperViewController(activity, dataSource, delegate)
        controller.configureSlotAds(manager, "article")
        activity.setContentView(controller.swiperView)
        // Waits until the first page has been reported, so the tests start from origin page 0.
        idleUntil { appeared.isNotEmpty() }
        return controller to appeared
    }

    /** Shows a page and waits for the ad pages in the pager to have loaded their content. */
    private fun show(controller: SwiperViewController, swiper: Swiper, index: Int): List<AdView> {
        swiper.setCurrentPageIndex(index, false)
        // The pager is the swiperView's first child, and the AdView pages are picked out from
        // among its children.
        val pager = controller.swiperView.getChildAt(0) as ViewGroup
        val ads = (0 until pager.childCount).map { pager.getChildAt(it) }.filterIsInstance<AdView>()
        // An ad view counts as loaded once it has a child view.
        idleUntil { ads.all { it.childCount > 0 } }
        return ads
    }

    @Test
    fun adPagesAreInsertedAroundThePageShownAndTheFarOneIsRemoved() {
        // Ads start with the app, before its activities.
        val manager = adManagerWithASlotAd(RuntimeEnvironment.getApplication())
        val (controller, appeared) = showSwiper(manager)
        val view = controller.swiperView
        assertEquals(3, view.pageCount)

        // The first page shown gets no ads; the next one gets an ad page on each side.
        val ads = show(controller, controller.swiper, 1)
        // Showing origin page 1 gives 0, ad, 1, ad, 2: five pages, with page 1 at view index 2.
        assertEquals(listOf(0, 1), appeared)
        assertEquals(5, view.pageCount)
        assertEquals(2, view.currentPageIndex)
        assertEquals(1, controller.swiper.currentPageIndex)
        assertEquals(2, ads.size)

        // Swiping onto the ad after the page: the ad is shown, the one before the page is dropped unseen,
        // and the origin delegate hears of neither.
        show(controller, view, 3)
        assertEquals(listOf(0, 1), appeared)
        // Moving to the ad at view index 3 removes the ad before page 1, leaving 0, 1, ad, 2. The
        // shown ad now sits at view index 2, while the origin index stays 1.
        assertEquals(4, view.pageCount)
        assertEquals(2, view.currentPageIndex)
        assertEquals(1, controller.swiper.currentPageIndex)
        // One ad was seen and the other was dropped unseen, and each one was reported with the
        // slot name "article".
        assertEquals("ad1@article", manager.getGlobalPersistedParameter("shown"))
        assertEquals("ad1@article", manager.getGlobalPersistedParameter("notShown"))
    }

    @Test
    fun theLastPageGetsAnAdOnlyBeforeItAndOriginIndexesSkipTheAds() {
        val manager = adManagerWithASlotAd(RuntimeEnvironment.getApplication())
        val (controller, appeared) = showSwiper(manager)

        // The last origin page gets an ad only before it: 0, 1, ad, 2, with page 2 at view index
        // 3.
        assertEquals(1, show(controller, controller.swiper, 2).size)
        assertEquals(4, controller.swiperView.pageCount)
        assertEquals(3, controller.swiperView.currentPageIndex)
        assertEquals(2, controller.swiper.currentPageIndex)

        // Back to the first page, given as an origin index: the ad, no longer next to it, goes.
        show(controller, controller.swiper, 0)
        // The delegate hears only origin pages, never the ad pages.
        assertEquals(listOf(0, 2, 0), appeared)
        assertEquals(3, controller.swiperView.pageCount)
        // The ad was never swiped onto, so only a notShown report exists.
        assertNull(manager.getGlobalPersistedParameter("shown"))
        assertEquals("ad1@article", manager.getGlobalPersistedParameter("notShown"))
    }
}
