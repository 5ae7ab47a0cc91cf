/*
 * Robolectric tests that feed RemoteMessage payloads to RichiePushFirebaseMessagingService and
 * inspect what the shadow NotificationManager posted. setUp loads the stub server's app config
 * from its data directory into a user profile, without starting a server. It then configures the
 * push config provider and notifications manager before marking the app ready. receive builds a
 * service, delivers one message and runs the main looper once, so anything posted through the
 * looper is visible right after. The tests check an alert's title, text and launch intent, and
 * that pushes arriving during an app reset wait until the app is ready. They also check that an
 * unknown payload posts nothing while its notification part shows as a toast.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.maggio.library.MaggioStandalone
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.stubserver.StubServer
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RichiePushFirebaseMessagingServiceTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read lists every notification posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before
    fun setUp() {
        val userProfile = UserProfile.newInstance(app)
        userProfile.setString(UserProfile.KEY_APP_CONFIG, StubServer.defaultDataDir().resolve("appconfig.json").toFile().readText())
        userProfile.onAppConfigUpdated()
        PushNotificationConfigProviderHolder.pushNotificationConfigProvider = PushNotificationConfigProvider(userProfile)
        NotificationsManagerHolder.configure(app, app, userProfile)
        MaggioStandalone.onAppReadyToLaunch()
    }

    private fun receive(data: Map<String, String>, notification: RemoteMessage.Notification? = null) {
        // A fresh service instance handles each message.
        Robolectric.setupService(RichiePushFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(data, notification))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anAlertPushBecomesANotificationThatOpensTheApp() {
        receive(mapOf("task_id" to "t1", "title" to "Uusi lehti", "body" to "Lue heti", "publisher-item-id" to "item-7"))

        // single() fails unless exactly one notification was posted.
        val notification = notifications.single()
        assertEquals("Uusi lehti", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Lue heti", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The shadow exposes the intent the notification's PendingIntent was built from.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(LaunchActivity::class.java.name, intent.component!!.className)
        // The payload's publisher-item-id reaches the launch intent under this key.
        assertEquals("item-7", intent.getStringExtra(NotificationAlertPresenter.KEY_PUBLISHER_ITEM_ID))
    }

    @Test
    fun pushesWaitForTheAppAndAreShownByTheirKind() {
        // While the app is resetting, received pushes must not post anything yet.
        MaggioStandalone.startResettingApp()
        receive(mapOf("task_id" to "t2", "body" to "Kirjanmerkki", "issue-guid" to "dea24a62", "issue-page" to "3"))
        assertTrue(notifications.isEmpty())

        MaggioStandalone.onAppReadyToLaunch()
        // Marking the app ready again, then running the looper, lets the held push be shown.
        shadowOf(Looper.getMainLooper()).idle()
        val bookmark = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals("dea24a62", bookmark.getStringExtra("issue-guid"))
        // Issue guid and page pass through to the intent as the payload's strings.
        assertEquals("3", bookmark.getStringExtra("issue-page"))

        // A payload of no known kind posts nothing; a notification part is shown as a toast.
        receive(mapOf("task_id" to "t3", "unknown" to "x"), RemoteMessage.Notification("Otsikko", "Näytä tämä"))
        // The count stays at 1, the bookmark notification from before.
        assertEquals(1, notifications.size)
        assertEquals("Näytä tämä", ShadowToast.getTextOfLatestToast())
    }
}
