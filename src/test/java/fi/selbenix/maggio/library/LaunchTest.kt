package fi.selbenix.maggio.library

import android.widget.TextView
import fi.joroistenlehti.R
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.stubserver.StubServer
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

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
// Its own Robolectric sandbox (a package list no other test names): the app's holders are set up once a process, and
// a second LibraryApplication in a shared sandbox fails in AppSetup.
@Config(instrumentedPackages = ["sandbox.LaunchTest"])
class LaunchTest {
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = AppStart.prepare()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** One app start a sandbox (above), so the missing app config and the launch that recovers from it share one. */
    @Test
    fun aMissingAppConfigGivesError100_1AndRetriesUntilLibraryActivityShowsTheAppConfigsTabs() {
        server.answer("/dist/", 404)
        MaggioStandalone.startResettingApp()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val label = launch.findViewById<TextView>(R.id.launch_activity_connection_error)
        val expected = LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_error_loading_app_data, LaunchError.APP_CONFIG_404.code)
        assertTrue(label.text.toString(), AppStart.runLooperUntil(30_000) { label.text.toString() == expected })
        assertEquals(AppState.RECOVERABLE_ERROR, MaggioStandalone.state)

        // The retry, 5 s later, finds the app config.
        server.clearAnswers()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        assertTrue(AppStart.runLooperUntil(120_000) { application.peekNextStartedActivity() != null })
        assertEquals(AppState.OK, MaggioStandalone.state)
        val intent = application.nextStartedActivity
        assertEquals(LibraryActivity::class.java.name, intent.component!!.className)

        // The issues tab (a product_tag tab) shows the stand-in's latest issue.
        val library = Robolectric.buildActivity(LibraryActivity::class.java, intent).setup().get()
        val tabsAndIssues = listOf("Lehdet", "Uutiset", "Asetukset", "Joroisten Lehti 2/2026")
        AppStart.runLooperUntil(10_000) { AppStart.texts(library.window.decorView).containsAll(tabsAndIssues) }
        val texts = AppStart.texts(library.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(tabsAndIssues))
    }
}
