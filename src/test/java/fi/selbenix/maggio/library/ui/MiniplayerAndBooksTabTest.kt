/*
 * Boots the whole app with an app config written into UserProfile beforehand, then builds
 * LibraryActivity to check button navigation with tab groups. It covers the top bar, the books tab
 * and the miniplayer, and a selected group that has disappeared. library() stores the config and
 * makes /dist/ answer 404 so the sync keeps it. It then resets the app, waits for AppState.OK and
 * runs the looper for two more seconds. Uncaught exceptions on the test thread go to crashes,
 * which each test expects to stay empty.
 */
package fi.selbenix.maggio.library.ui

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.joroistenlehti.R
import fi.selbenix.booklibraryui.ResourceIds
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.AppState
import fi.selbenix.maggio.library.MaggioStandalone
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * The library screen with tab groups and the top bar of the button navigation. Each test has its own Robolectric
 * sandbox (a package list no other test names): the app's holders are set up once a process.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MiniplayerAndBooksTabTest {
    private lateinit var server: StubServer
    /**
     * Filled by the handler set in startServer, and asserted empty after each scenario.
     */
    private val crashes = mutableListOf<Throwable>()

    @Before
    fun startServer() {
        server = AppStart.prepare()
        // As on a device, where an error no one handles on the main thread ends the app.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
    }

    @After
    fun stopServer() {
        // Clears the handler so later tests on this thread are not recorded.
        Thread.currentThread().uncaughtExceptionHandler = null
        server.stop()
    }

    /** The launch with this app config stored earlier (the stand-in has none to give), then the library. */
    private fun library(groups: String, books: String = ""): LibraryActivity {
        // groups is spliced after the first tab group and must begin with a comma. books is added
        // after tab_groups as a further top-level field, also with a leading comma.
        val context = RuntimeEnvironment.getApplication()
        UserProfile.newInstance(context).setString(UserProfile.KEY_APP_CONFIG, """{"server_name": "joroistenlehti",
            "richie_app_id": "fi.joroistenlehti", "asset_pack_manifest_url": "https://appdata.selbenix.fi/assetpack/manifest.json",
            "navigation_mode": "with_buttons", "tabs_configuration": [{"name": "Lehdet", "title": "Lehdet", "product_tag": "joroistenlehti"}],
            "tab_groups": [{"name": "Lehdet", "icon": "AppLogo-48h", "tabs": ["Lehdet"]}$groups] $books}""")
        // The sync answers 404, which leaves the stored config in place.
        server.answer("/dist/", 404)
        MaggioStandalone.startResettingApp()
        // Waits up to 60 s for the restarted app to report OK.
        assertTrue(AppStart.runLooperUntil(60_000) { MaggioStandalone.state == AppState.OK })
        // A predicate that is always false just runs the looper for the full 2 s, so the library
        // finishes its setup.
        return Robolectric.buildActivity(LibraryActivity::class.java, Intent(context, LibraryActivity::class.java)).setup().get()
            .also { AppStart.runLooperUntil(2_000) { false } }
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.MiniplayerAndBooksTabTest.topBar"])
    fun theTopBarWithoutBooksStartsTheLibrary() {
        val library = library(groups = """, {"name": "Lisää", "icon": "AppLogo-48h", "tabs": ["_settings_"]}""")
        assertEquals(emptyList<Throwable>(), crashes)
        // Button navigation shows the tab bar content and gives the top bar's back button an icon.
        assertTrue(library.findViewById<View>(R.id.m_tabbar_content).isShown)
        assertNotNull(library.findViewById<ImageButton>(R.id.m_appbar_back_button).drawable)
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.MiniplayerAndBooksTabTest.books"])
    fun theBooksTabShowsTheBookLibraryAndTheTopBarsItsMiniplayer() {
        val library = library(groups = """, {"name": "Kirjat", "icon": "AppLogo-48h", "type": "books", "books_tabs": ["front_page"]}""",
            books = """, "books": {"app_identifier": "fi.joroistenlehti.books"}""")
        // Nothing plays: the miniplayer is in the top bar, hidden.
        assertEquals(View.GONE, library.findViewById<View>(ResourceIds.miniplayerId).visibility)

        // Item id 1 is the second group, the books group configured above.
        library.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar).selectedItemId = 1
        AppStart.runLooperUntil(2_000) { false }
        val texts = AppStart.texts(library.window.decorView)
        // The book library is on screen when its texts include "FEATURED". The collected texts are
        // the failure message.
        assertTrue(texts.toString(), texts.contains("FEATURED"))
        // The book library has nothing to go back to: the back press leaves the app.
        library.onBackPressed()
        // The activity itself finishes, rather than going back to the earlier tab.
        assertTrue(library.isFinishing)
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.MiniplayerAndBooksTabTest.fewerGroups"])
    fun aSelectedTabGroupThatIsGoneStartsTheLibraryOnTheFirstTab() {
        // Selects the second group, "Lisää", so that selection is remembered before the config
        // drops it.
        library(groups = """, {"name": "Lisää", "icon": "AppLogo-48h", "tabs": ["_settings_"]}""")
            .findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar).selectedItemId = 1
        // An app config update drops the selected group, and the library is opened again.
        val context = library(groups = "").applicationContext
        // Applies the config that has only the first group before the library is built again.
        UserProfile.newInstance(context).onAppConfigUpdated()
        val library = Robolectric.buildActivity(LibraryActivity::class.java, Intent(context, LibraryActivity::class.java)).setup().get()
            .also { AppStart.runLooperUntil(2_000) { false } }
        assertEquals(emptyList<Throwable>(), crashes)
        // The library builds its tab bar with the one group left, on it.
        val bar = library.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)
        assertEquals(1, bar.menu.size())
        // The stored selection pointed at item 1, which is gone, so the library starts on item 0.
        assertEquals(0, bar.selectedItemId)
    }
}
