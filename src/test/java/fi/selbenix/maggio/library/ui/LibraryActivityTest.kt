package fi.selbenix.maggio.library.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import fi.joroistenlehti.R
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.MaggioStandalone
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabConfigurationProvider
import fi.selbenix.maggio.reader.IssueReadingActivity
import fi.selbenix.stubserver.StubServer
import java.io.File
import java.lang.ref.WeakReference
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.android.controller.ActivityController

/** The library screen's jobs: tabs named by a launch, tab titles, a springboard tab, issue pushes. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
// Its own Robolectric sandbox (a package list no other test names): the app's holders are set up once a process, and
// a second LibraryApplication in a shared sandbox fails in AppSetup.
@Config(instrumentedPackages = ["sandbox.LibraryActivityTest"])
class LibraryActivityTest {
    private lateinit var server: StubServer
    private val data = Files.createTempDirectory("library-data").toFile()
    private val application get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun startServer() {
        // The stand-in's data with a legacy springboard tab (springboard_tabs) before the settings tab.
        StubServer.defaultDataDir().toFile().copyRecursively(data)
        val appConfig = File(data, "appconfig.json")
        appConfig.writeText(appConfig.readText().replace("{\n      \"name\": \"_settings_\"",
            "{\"name\": \"Etusivu\", \"title\": \"Etusivu\", \"springboard_tabs\": [\"lehdet\"]}, {\"name\": \"_settings_\""))
        server = AppStart.prepare(data.toPath())
    }

    @After
    fun stopServer() {
        server.stop()
        data.deleteRecursively()
    }

    private fun clickable(view: View): List<View> = when {
        view.hasOnClickListeners() -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { clickable(view.getChildAt(it)) }
        else -> emptyList()
    }

    private var shown: ActivityController<LibraryActivity>? = null

    /** Each push or link reaches a new LibraryActivity (LaunchActivity starts one with its extras); the last one goes. */
    private fun library(intent: Intent, vararg extras: Pair<String, String>): ViewPager {
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        shown?.pause()?.stop()?.destroy()
        shown = Robolectric.buildActivity(LibraryActivity::class.java, intent).setup()
        return shown!!.get().findViewById(R.id.m_viewpager)
    }

    private fun ViewPager.title() = adapter!!.getPageTitle(currentItem).toString()

    @Test
    fun aLaunchNamingATabShowsItEveryTabTitleOpensItsOwnPageAndIssuePushesShowTheirIssue() {
        MaggioStandalone.startResettingApp()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        assertTrue(AppStart.runLooperUntil(60_000) { application.peekNextStartedActivity() != null })
        val launch = application.nextStartedActivity

        // A tab link (or a universal link to a section front) names the news tab.
        val pager = library(Intent(launch), "tab-id" to "uutiset")
        assertTrue(pager.title(), AppStart.runLooperUntil(5_000) { pager.title() == "Uutiset" })

        // Titles sit in left, centre and right groups; each opens the page it names, and together they open all pages.
        val titles = clickable(pager.rootView.findViewById(R.id.m_sliding_tabs))
        assertEquals(pager.adapter!!.count, titles.size)
        val opened = titles.map { title ->
            title.performClick()
            if (title is TextView) assertEquals(title.text.toString(), pager.title())
            pager.currentItem
        }
        assertEquals(titles.indices.toList(), opened.sorted())
        // The springboard tab shows its grid, not an empty page.
        titles.first { it is TextView && it.text.toString() == "Etusivu" }.performClick()
        assertTrue(AppStart.runLooperUntil(5_000) { pager.findViewById<View>(R.id.m_springboard_grid) != null })

        // A push for the paid issue, while the news tab shows (a new screen opens on the page last shown), switches to
        // the issues tab holding it.
        titles.first { it is TextView && it.text.toString() == "Uutiset" }.performClick()
        val paid = library(Intent(launch), "issue-guid" to "56f6e400-88d0-46bc-9373-8d8d3082cb55", "issue-page" to "1")
        assertTrue(paid.title(), AppStart.runLooperUntil(10_000) { paid.title() == "Lehdet" })

        // A bookmark push opens the reader on its page, for a new issue and again once it is downloaded (the screen's own
        // issue sync ends too while the new issue downloads).
        val free = "dea24a62-8de4-4a26-af09-3b0f68052e4c"
        val preferences = AndroidVersionUtils.legacyPreferences(RuntimeEnvironment.getApplication())
        for (page in listOf(3, 2)) {
            library(Intent(launch), "issue-guid" to free, "issue-page" to "$page")
            assertTrue("page $page", AppStart.runLooperUntil(60_000) {
                System.gc() // IssueDownloader holds the push's opener weakly: the opener must stay held until it opens.
                application.nextStartedActivity?.component?.className == IssueReadingActivity::class.java.name
            })
            assertEquals(page - 1, preferences.getInt("lastPageIndex.$free", -1))
        }

        // A tab list not given keeps every configured tab.
        var configured = listOf<String>()
        val listener = object : TabConfigurationProvider.UpdateListener {
            override fun onTabConfigurationUpdated(tabConfigurations: Array<TabConfiguration>) {
                configured = tabConfigurations.map { it.identifier }
            }
        }
        TabConfigurationProvider(UserProfile.newInstance(RuntimeEnvironment.getApplication()), WeakReference(listener), null)
        assertTrue(configured.toString(), configured.containsAll(listOf("lehdet", "etusivu")))
    }
}
