/*
 * Tests LocalNewsFeedInteractor and LocalNewsFragment against a StubServer that serves news feeds
 * and counts the requests for each path. choose configures two feed URLs, writes or deletes the
 * merge script in an injected asset pack, saves the chosen feed ids, and returns the "local" tab
 * group that names the script. update runs an interactor on that group and waits on the main
 * looper for its success or failure callback. The tests check the order of merged articles, the
 * page's list and its feed requests, and the error reported when there are no ids, no script, or a
 * failing script.
 */
package fi.selbenix.maggio.library.localnews

import android.content.Context
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import fi.joroistenlehti.R
import fi.selbenix.common.ExecutorPool
import fi.selbenix.maggio.library.NativeRequestQueueProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.entitlements.EditionsIssueMetadataEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsListAdapter
import fi.selbenix.maggio.library.news.configureNews
import fi.selbenix.maggio.library.news.idleUntil
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.stubserver.StubServer
import java.io.File
import java.lang.ref.Reference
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
class LocalNewsFeedInteractorTest {
    private lateinit var server: StubServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // A new stub server for each test, so the request counts start from zero.
        server = StubServer().start()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** The local news tab group, with the user's chosen feeds and the asset pack's merge script. */
    private fun choose(chosen: Array<String>, mergeScript: String?): TabGroupConfig {
        configureNews(app, feedUrls = mapOf(
            "kunta-a" to "https://appdata.selbenix.fi/feeds/news.json",
            "kunta-b" to "https://appdata.example/feeds/news.json"))
        val assets = File(app.filesDir, "assetpack").apply { mkdirs() }
        // A null script deletes the file, so none is left from an earlier test for the "not
        // available" case.
        File(assets, "local-merge.js").apply { if (mergeScript == null) delete() else writeText(mergeScript) }
        AssetPackHolder.injectAssetPack(AssetPack(assets.path, app.resources.displayMetrics, 3f, ExecutorPool.cpuExecutor, ExecutorPool.cpuExecutor))
        // The launch sets the id list manager once; the editor saves the user's choice into it.
        if (!Provider.localNewsFeedIdListManager.isSet) {
            Provider.localNewsFeedIdListManager.set(LocalNewsFeedIdListManager(app.getSharedPreferences("local", Context.MODE_PRIVATE)))
        }
        Provider.localNewsFeedIdListManager.get()!!.save(chosen)
        // feed_merge_function_asset names the script file written above in the asset pack.
        return Gson().fromJson("""{"name": "local", "icon": "", "type": "editable_feed",
            "feed_merge_function_asset": "local-merge.js", "feed_merge_function_feed_identifier": "local"}""", TabGroupConfig::class.java)
    }

    /** The chosen feeds downloaded and merged by the asset pack's script. */
    private fun update(chosen: Array<String>, mergeScript: String?): Pair<NewsFeed?, Exception?> {
        val group = choose(chosen, mergeScript)
        // Stays null until one of the listener's callbacks has run, which is what idleUntil waits
        // for.
        var result: Pair<NewsFeed?, Exception?>? = null
        val listener = object : LocalNewsFeedInteractor.LocalNewsFeedInteractorListener {
            override fun onUpdateContent(newsFeed: NewsFeed) { result = newsFeed to null }
            override fun onFailUpdatingContent(error: Exception) { result = null to error }
        }
        val interactor = LocalNewsFeedInteractor(group).apply { addListener(listener) }
        interactor.update()
        idleUntil { result != null }
        // The interactor holds its listeners weakly: both stay held, as a screen holds them, until the result came.
        Reference.reachabilityFence(interactor)
        Reference.reachabilityFence(listener)
        return result!!
    }

    @Test
    fun mergesTheChosenFeeds() {
        // Both feeds serve the same two articles A and B. The script takes the second feed without
        // its first article ([B]) and adds the whole first feed, giving B, A, B.
        val (feed, _) = update(arrayOf("kunta-a", "kunta-b"), "function merge(feeds) { return feeds[1].slice(1).concat(feeds[0]); }")
        assertEquals(listOf("Hiihtoladut avataan viikonloppuna", "Kirjaston aukioloajat muuttuvat", "Hiihtoladut avataan viikonloppuna"),
            feed!!.articles!!.map { it.title })
        // Each chosen feed is fetched once.
        assertEquals(2, server.requests("/feeds/news.json").size)
    }

    @Test
    fun theLocalNewsPageBuildsItsListAndFetchesTheChosenFeeds() {
        val group = choose(arrayOf("kunta-a"), "function merge(feeds) { return feeds[0]; }")
        if (!Provider.tabGroupConfigProvider.isSet) {
            // Answers every group name with this group, so the fragment created for "local" gets
            // the same configuration.
            Provider.tabGroupConfigProvider.set(object : TabGroupConfigProvider { override fun getGroupConfig(groupName: String?) = group })
        }
        NativeRequestQueueProvider.configure(app)
        MultiEntitlementsProviderHolder.configure(listOf(EditionsIssueMetadataEntitlementsProvider(null)))
        val profile = UserProfile.newInstance(app)
        // The app configuration has a single tab for kunta-a, whose feed URL is the same one the
        // local group fetches.
        profile.setString(UserProfile.KEY_APP_CONFIG, """{"server_name": "joroistenlehti", "richie_app_id": "fi.joroistenlehti",
            "tabs_configuration": [{"name": "kunta-a", "title": "Kunta A", "news_feed_config": {"url": "https://appdata.selbenix.fi/feeds/news.json"}}]}""")
        profile.onAppConfigUpdated()
        PushNotificationConfigProviderHolder.pushNotificationConfigProvider = PushNotificationConfigProvider(profile)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment right away, so its views can be looked up next.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, LocalNewsFragment.create("local")).commitNow()

        // The page's list is run by the news list controller, and the chosen town's feed is fetched (on view and on resume).
        val grid = activity.findViewById<RecyclerView>(R.id.m_news_grid)
        idleUntil { grid.adapter is NewsListAdapter && server.requests("/feeds/news.json").size == 2 }
        // Both updates overlap; the list still shows the articles.
        idleUntil { (0 until grid.childCount).mapNotNull { grid.getChildAt(it).findViewById<TextView>(R.id.m_news_title)?.text?.toString() } ==
            listOf("Kirjaston aukioloajat muuttuvat", "Hiihtoladut avataan viikonloppuna") }
    }

    @Test
    fun reportsWhyNoFeedCame() {
        val script = "function merge(feeds) { return feeds[0]; }"
        // An empty choice fails before any merge with "Empty ids"; a null script deletes the
        // asset, which gives "Merge function is not available".
        assertEquals("Empty ids", update(arrayOf(), script).second!!.message)
        assertEquals("Merge function is not available", update(arrayOf("kunta-a"), null).second!!.message)
        // The script refers to an undefined name, so running it fails.
        val broken = update(arrayOf("kunta-a"), "function merge(feeds) { return undefinedThing; }").second!!
        // The merge message may be on the reported error itself or on its cause, so both are
        // checked.
        assertEquals("Unable to merge data from feeds, local feed id: local", broken.cause?.message ?: broken.message)
    }
}
