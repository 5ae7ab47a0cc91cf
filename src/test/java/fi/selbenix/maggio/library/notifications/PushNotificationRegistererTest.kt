/*
 * Robolectric tests that check the JSON bodies a StubServer receives at its push registration
 * path. setUp starts the server and loads the server's app config into a user profile. It then
 * fills the push config provider, the notification request handler and the notifications manager
 * holder, and only after that marks the app ready. registrations polls the main looper until the
 * server has recorded a given count of registration requests or its wait runs out, then parses all
 * of them. The tests therefore compare counts to tell whether a new request arrived. The cases are
 * a first registration after a Firebase id exists, and re-registration on a topic or token change
 * together with deregistration of the old token.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Application
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import fi.selbenix.common.KovenantInitializer
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.MaggioStandalone
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi
import fi.selbenix.stubserver.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
class PushNotificationRegistererTest {
    private lateinit var server: StubServer
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var userProfile: UserProfile

    @Before
    fun setUp() {
        server = StubServer().start()
        // Kovenant is set up before any promise-returning call such as ensureFirebaseId runs.
        KovenantInitializer.configureKovenant()
        userProfile = UserProfile.newInstance(app)
        userProfile.setString(UserProfile.KEY_APP_CONFIG, StubServer.defaultDataDir().resolve("appconfig.json").toFile().readText())
        // Called after the config text is stored, so it acts on that text.
        userProfile.onAppConfigUpdated()
        PushNotificationConfigProviderHolder.pushNotificationConfigProvider = PushNotificationConfigProvider(userProfile)
        NotificationRequestHandler.configure(AppdataNetworkingPrivateApi.createAppdataNetworking(app))
        NotificationsManagerHolder.configure(app, app, userProfile)
        // Marking the app ready comes last, once every holder it may use is set.
        MaggioStandalone.onAppReadyToLaunch()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /** The bodies the push server received, once [count] of them have arrived. */
    private fun registrations(count: Int, wait: Long = 15_000): List<JSONObject> {
        // A timeout does not fail here: the function returns whatever arrived, which callers use
        // to check that no extra request came.
        val deadline = System.currentTimeMillis() + wait
        while (server.requests("/push/register").size < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Returns every request recorded so far, not only those since the last call, and asserts
        // each one is a POST.
        return server.requests("/push/register").map { assertEquals("POST", it.method); JSONObject(it.bodyText()) }
    }

    @Test
    fun theFirebaseIdIsRegisteredWithTheConfiguredTopics() {
        val ensured = FirebaseTokenUpdateListener(AndroidVersionUtils.legacyPreferences(app)).ensureFirebaseId()
        val deadline = System.currentTimeMillis() + 5_000
        // Polls up to 5 s for the Firebase id promise to finish before asserting success.
        while (!ensured.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(ensured.isSuccess())
        NotificationsManagerHolder.notificationsManager.updateRegistration()

        // single() fails if more than one registration arrived, so only this update may register.
        val body = registrations(1).single()
        assertEquals(FirebaseMessaging.getInstance().token.result, body.getString("firebase_registration_id"))
        assertEquals("fi.joroistenlehti", body.getString("app_id"))
        assertEquals("000000000000", body.getString("firebase_sender_id"))
        // The topic list is the one topic the server's app config sets up.
        assertEquals("[\"new-issue\"]", body.getJSONArray("topics").toString())
        assertTrue(body.getBoolean("notifications_enabled"))
    }

    @Test
    fun aChangedTopicOrTokenRegistersAgainAndTheOldTokenIsDeregistered() {
        // Built through Robolectric so the service goes through its creation before onNewToken is
        // called.
        val service = Robolectric.setupService(RichiePushFirebaseMessagingService::class.java)
        service.onNewToken("token-1")
        // any() rather than single(), because requests from earlier state may arrive alongside
        // this one.
        assertTrue(registrations(1).any { it.getString("firebase_registration_id") == "token-1" })
        // A token left by an earlier test is deregistered beside it: let that land too.
        val settled = registrations(Int.MAX_VALUE, wait = 1_000).size

        // Nothing changed: no request.
        NotificationsManagerHolder.notificationsManager.updateRegistration()
        // Asking for one more than settled with a 1 s wait: with settled at 2 it waits for 3,
        // times out, and gets 2 back, which proves no request was sent.
        assertEquals(settled, registrations(settled + 1, wait = 1_000).size)

        // Turns off the only configured topic, so the next registration carries an empty topic
        // list.
        PushNotificationSettings(userProfile, userProfile.pushNotificationsConfiguration).setTopicEnabled("new-issue", false)
        NotificationsManagerHolder.notificationsManager.updateRegistration()
        assertEquals(JSONArray().toString(), registrations(settled + 1).last().getJSONArray("topics").toString())

        service.onNewToken("token-2")
        // settled + 3 counts the topic change's request plus the two that the token change brings;
        // takeLast(2) keeps those two without assuming their order.
        val latest = registrations(settled + 3).takeLast(2)
        val register = latest.single { it.getString("firebase_registration_id") == "token-2" }
        val deregister = latest.single { it.getString("firebase_registration_id") == "token-1" }
        assertTrue(register.has("firebase_sender_id"))
        // The deregistration of the old token carries no sender id and no topics, unlike the
        // registration of the new one.
        assertFalse(deregister.has("firebase_sender_id"))
        assertEquals(0, deregister.getJSONArray("topics").length())
    }
}
