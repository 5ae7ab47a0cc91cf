/*
 * Tests how the app config is fetched, stored and parsed. setUp wires the global holders to a
 * StubServer: Kovenant, the networking queue, Fetch, DistributionServiceProvider and
 * AppConfigUpdate. Fetch and DistributionServiceProvider both reuse the one networking instance.
 * sync() runs one AppConfigUpdater pass and waits for its SYNC_END local broadcast, which carries
 * the success flag and status code. Other tests call AppConfigUpdate.setAppConfig directly and
 * wait on its callback. Persistence is checked by reading a fresh UserProfile, not the one already
 * in memory.
 */
package fi.selbenix.maggio.library.service

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.KovenantInitializer
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi
import fi.selbenix.maggio.library.util.FetchHolder
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.stubserver.StubServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppConfigUpdaterTest {
    private lateinit var server: StubServer
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var userProfile: UserProfile
    /**
     * Every SYNC_END intent received in this test, in order. lastSuccess and lastCode read the
     * newest.
     */
    private val syncEnds = mutableListOf<Intent>()

    @Before
    fun setUp() {
        server = StubServer().start()
        KovenantInitializer.configureKovenant()
        val networking = AppdataNetworkingPrivateApi.createAppdataNetworking(app)
        AppdataNetworkingHolder.configure(networking)
        FetchHolder.fetch = Fetch(File(app.filesDir, "fetch"), File(app.cacheDir, "fetch"), networking)
        userProfile = UserProfile.newInstance(app)
        // The providers are lambdas that read userProfile on each call, so they follow config
        // changes made during the test. A missing authorization becomes an empty string, and
        // serverName and the issue list URL are null before any config is stored.
        DistributionServiceProvider.configure(
            issuesEtagStore = userProfile.issuesEtagStore,
            authProvider = { userProfile.authorization ?: "" },
            serverNameProvider = { userProfile.appConfig?.serverName },
            downloadQueue = networking,
            serviceEndpoint = "",
            editionsIssueListUrlProvider = { userProfile.appConfig?.editionsIssueListUrl }
        )
        AppConfigUpdate.configure(app, AssetPackDownloader())
        // Collects SYNC_END broadcasts. sync() counts them to know its own pass has ended.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                syncEnds.add(intent)
            }
        }, IntentFilter(SyncBroadcaster.ACTION_SYNC_END))
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun sync() {
        // A new updater per call, so no state carries between passes except what sits in
        // userProfile and the holders.
        val updater = AppConfigUpdater(app, app.packageName, DistributionServiceProvider, userProfile, {},
            SyncBroadcaster(LocalBroadcastManager.getInstance(app)), AppConfigUpdate)
        val before = syncEnds.size
        updater.syncAppConfig()
        val deadline = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s. Each round runs the main looper's pending work, where broadcasts
        // are delivered, and sleeps so background threads can progress.
        while (syncEnds.size == before && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Exactly one new SYNC_END per pass, and timing out counts as a failure.
        assertEquals(before + 1, syncEnds.size)
    }

    /**
     * The defaults of false and 0 apply when the intent lacks the extra.
     */
    private val lastSuccess get() = syncEnds.last().getBooleanExtra(SyncBroadcaster.EXTRA_SYNC_SUCCESS, false)
    private val lastCode get() = syncEnds.last().getIntExtra(SyncBroadcaster.EXTRA_SYNC_CODE, 0)

    @Test
    fun syncsTheAppConfigFromTheServerIntoTheUserProfile() {
        sync()

        assertTrue(lastSuccess)
        val request = server.requests("/dist/").single()
        // The package name given to AppConfigUpdater is sent as bundle_identifier, first in the
        // query. The query itself is the failure message.
        assertTrue(request.query, request.query.startsWith("bundle_identifier=fi.joroistenlehti&"))
        // A new profile reads from storage, which proves the config was persisted.
        val config = UserProfile.newInstance(app).appConfig
        assertEquals("joroistenlehti", config.serverName)
        assertEquals("https://appdata.selbenix.fi/push/register", config.pushNotificationsConfiguration.registrationUrl)
        // The second pass of AppConfigParser fills in the colors from the same JSON.
        assertEquals(Color.parseColor("#1a4f8b"), config.colorsConfiguration.libraryTintColor.light)
        // Syncing the config also downloads and unpacks its asset pack.
        assertTrue(AssetPackDownloader.assetPackRootFolder(app).walk().any { it.name == "paywall.html" })
        assertTrue(userProfile.appConfigETag!!.isNotEmpty())
    }

    @Test
    fun anUnchangedConfigIsKeptAndAMissingOneFailsWithItsStatus() {
        sync()
        val stored = userProfile.getString(UserProfile.KEY_APP_CONFIG)

        // The stored ETag is sent; 304 counts as a successful sync and keeps the config.
        sync()
        // The second pass sends the ETag saved by the first as If-None-Match.
        assertEquals(userProfile.appConfigETag, server.requests("/dist/").last().header("If-None-Match"))
        assertTrue(lastSuccess)
        assertEquals(304, lastCode)
        assertEquals(stored, userProfile.getString(UserProfile.KEY_APP_CONFIG))

        // From here /dist/ answers 404. The sync fails with that code, and the stored config is
        // left as it was.
        server.answer("/dist/", 404)
        sync()
        assertFalse(lastSuccess)
        assertEquals(404, lastCode)
        assertEquals(stored, userProfile.getString(UserProfile.KEY_APP_CONFIG))
    }

    @Test
    fun aNewsTabAfterASpecialTabKeepsItsOwnEntitlementsAndListStyle() {
        // The original text is kept so the profile can be restored once the parsed tab has been
        // captured.
        val original = StubServer.defaultDataDir().resolve("appconfig.json").toFile().readText()
        val json = JSONObject(original)
        json.remove("asset_pack_manifest_url")
        json.getJSONObject("news").put("access_entitlements", JSONArray(listOf("joroistenlehti")))
        // A special "_settings_" tab comes before a news tab that has its own access_entitlements
        // and a list background color of "ff0000".
        json.put("tabs_configuration", JSONArray("""[{"name": "_settings_", "title": "Asetukset"},
            {"name": "Uutiset", "title": "Uutiset", "news_feed_config": {"url": "https://appdata.selbenix.fi/feeds/news.json",
             "access_entitlements": ["uutiset"], "news_list_config": {"display_config": {"list_background_color": "ff0000"}}}}]"""))
        var stored = false
        AppConfigUpdate.setAppConfig(json.toString(), null) { stored = it }
        val deadline = System.currentTimeMillis() + 10_000
        // Waits for the callback as sync() does, for up to 10 s.
        while (!stored && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        // single() also requires the "_settings_" tab to be left out of tabConfigurations.
        val feed = userProfile.appConfig.tabConfigurations.single().newsFeedConfig
        // Restores the stored config before asserting, so later code in this process sees the
        // default again. feed is already captured.
        userProfile.setString(UserProfile.KEY_APP_CONFIG, original)
        userProfile.onAppConfigUpdated()
        assertEquals(listOf("uutiset"), feed.accessEntitlementsList)
        // "ff0000" is read as hex RGB with no alpha, which equals Color.RED.
        assertEquals(Color.RED, feed.listConfiguration!!.listDisplayConfig.listBackgroundColor)
    }

    @Test
    fun aDarkAndLightNewsTitleColorOverTheBuiltInPlainColorIsApplied() {
        val json = JSONObject(StubServer.defaultDataDir().resolve("appconfig.json").toFile().readText())
        // Only the common cell style's title color is replaced, by a pair with dark "ffffff" and
        // light "000000".
        json.getJSONObject("news").getJSONObject("news_list_config").getJSONObject("display_config").getJSONObject("cell_styles")
            .getJSONObject("common").put("title_color", JSONObject("""{"dark": "ffffff", "light": "000000"}"""))
        server.answer("/dist/", 200, json.toString())
        sync()

        assertTrue(lastSuccess)
        val feed = UserProfile.newInstance(app).appConfig.tabConfigurations.single { it.newsFeedConfig != null }.newsFeedConfig
        // The pair lands in the regular cell title style as WHITE and BLACK, in ColorGroup's
        // argument order.
        assertEquals(ColorGroup(Color.WHITE, Color.BLACK), feed.listConfiguration!!.listDisplayConfig.regularCellStyle.titleStyle.color)
    }

    @Test
    fun aConfigThatIsNotJsonIsNotStored() {
        var result: Boolean? = null
        // The callback reports false, and neither the config nor the given ETag is stored.
        AppConfigUpdate.setAppConfig("{not json", "etag") { result = it }
        // A single pass of the main looper delivers the callback here.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(false, result)
        assertNull(userProfile.getString(UserProfile.KEY_APP_CONFIG))
        assertNull(userProfile.appConfigETag)
    }
}
