package fi.selbenix.maggio.reader

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import fi.selbenix.editions.internal.service.EpaperSetup
import fi.selbenix.maggio.R
import fi.selbenix.maggio.reader.view.SpreadPager
import fi.selbenix.maggio.reader.view.SpreadView
import fi.selbenix.maggio.reader.view.TilingImageView
import fi.selbenix.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The fixed screen size and density make the dpi, the page view width and so maxZoom repeatable.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h780dp-xxhdpi")
// Native graphics: the pages are decoded from their JPEG files as on a device.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IssueReadingActivityTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer().start()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun opensAProcessedIssueOnItsPages() {
        val setup = EpaperSetup()
        // The download must yield an intent; otherwise !! fails the test here.
        val intent = setup.download(EpaperSetup.FREE_ISSUE).intent!!

        val activity = Robolectric.buildActivity(IssueReadingActivity::class.java, intent).setup().get()
        assertFalse(activity.isFinishing)
        val pager = activity.findViewById<SpreadPager>(R.id.maggioReaderSpreadsPager)
        assertEquals(3, pager.adapter.pageCount)
        // The page images are rendered in the background and shown in the spread views of the pager.
        val pages = { pager.descendants().filterIsInstance<TilingImageView>().toList() }
        // pages() searches again on each poll, because the views appear later. A width above 0
        // means the bitmap is decoded.
        setup.idleUntil(10) { pages().isNotEmpty() && pages().all { (it.drawable as? BitmapDrawable)?.bitmap?.width ?: 0 > 0 } }
        // With the user's zoom factor at its default, a page zooms to its original width (792 pt, 11 in) at the screen's dpi.
        val spread = pager.descendants().filterIsInstance<SpreadView>().first()
        val dpi = activity.resources.displayMetrics.run { (xdpi + ydpi) / 2 }
        // For example, at 480 dpi a page is 11 × 480 = 5280 px wide, so a 1080 px page view gives
        // about 4.89.
        assertEquals(792f / 72 * dpi / spread.pageViews[0].width, spread.maxZoom, 0.01f)
        assertEquals(3, activity.findViewById<ListView>(R.id.maggioReaderIssueTocListView).adapter.count)
    }

    /**
     * Includes the view itself, then each child's subtree in order.
     */
    private fun View.descendants(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { group.getChildAt(it).descendants() } } ?: emptySequence())
}
