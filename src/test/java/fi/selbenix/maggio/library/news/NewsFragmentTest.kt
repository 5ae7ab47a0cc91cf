/*
 * Robolectric tests that host a NewsFragment in a bare activity and check what its news grid
 * shows, against a StubServer started before and stopped after each test. openNewsTab fills the
 * news feed factory through configureNews and stores the server's app config in a user profile. It
 * then builds the fragment from the first tab that carries a news feed config and commits it
 * synchronously, so the fragment's view exists on return. Each test then drives the main looper
 * with idleUntil until the grid shows the feed's titles, or until the failure label appears after
 * the feed URL answers 500.
 */
package fi.selbenix.maggio.library.news

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import fi.joroistenlehti.R
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.EditionsIssueMetadataEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NewsFragmentTest {
    /** The library screen's part that NewsFragment needs from its activity. */
    class HostActivity : FragmentActivity(), SignInCallbacks {
        /**
         * Both callbacks do nothing, since these tests only look at what the fragment shows.
         */
        override fun onSignIn(catalogEntry: CatalogEntry?) {}
        override fun showLogin() {}
    }

    private lateinit var server: StubServer
    /**
     * A getter, so each use reads the application of the running Robolectric environment.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StubServer().start()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Opens the news tab of the stub server's app config as the library's page adapter does. */
    private fun openNewsTab(): View {
        configureNews(app)
        MultiEntitlementsProviderHolder.configure(listOf(EditionsIssueMetadataEntitlementsProvider(null)))
        val profile = UserProfile.newInstance(app)
        // The config comes from the stub server's default data directory, so the tabs match what
        // the server serves.
        profile.setString(UserProfile.KEY_APP_CONFIG, StubServer.defaultDataDir().resolve("appconfig.json").toFile().readText())
        // firstNotNullOf throws NoSuchElementException if no tab in the config has a news feed
        // config.
        val feedConfig = profile.getAppConfig().tabConfigurations.firstNotNullOf { it.newsFeedConfig }
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = NewsFragment.newInstance(0, feedConfig, null, null, "front")
        // commitNow attaches the fragment before returning; requireView would throw if the
        // fragment had no view yet.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment.requireView()
    }

    /**
     * Walks the view tree depth first and collects every TextView's text; for a grid whose two
     * rows each hold a title and a date, the result holds those four strings.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun showsTheFeedsArticles() {
        val root = openNewsTab()
        val list = root.findViewById<RecyclerView>(R.id.m_news_grid)
        val titles = listOf("Kirjaston aukioloajat muuttuvat", "Hiihtoladut avataan viikonloppuna")
        // Waits up to 20 s, because the feed arrives asynchronously and rows bind only as the
        // looper runs.
        idleUntil { texts(list).containsAll(titles) }
        // Filtering before comparing sets ignores other row texts, such as dates, and repeats of a
        // title.
        assertEquals(titles.toSet(), texts(list).filter { it in titles }.toSet())
        // INVISIBLE rather than GONE is what the label shows when the feed loaded.
        assertEquals(View.INVISIBLE, root.findViewById<View>(R.id.m_news_loading_failed).visibility)
    }

    @Test
    fun showsTheFailureWhenNoFeedComes() {
        // The 500 answer is set before the tab opens, so the fragment's first feed request already
        // fails.
        server.answer("/feeds/news.json", 500)
        val root = openNewsTab()
        val failed = root.findViewById<TextView>(R.id.m_news_loading_failed)
        idleUntil { failed.visibility == View.VISIBLE }
        // The grid keeps an adapter even on failure, but it holds no rows.
        assertEquals(0, root.findViewById<RecyclerView>(R.id.m_news_grid).adapter!!.itemCount)
    }
}
