/*
 * Takes incoming push messages, either as a Firebase RemoteMessage or as an intent Bundle, and
 * queues their processing on an AppStateExecutor instead of doing it on the caller's thread.
 * Processing shows the visible notification body as a toast when a push configuration exists. It
 * then strips null values from the data payload and passes the payload to a handler built by the
 * configuration provider. The init block creates the shared preferences, the
 * PushNotificationRegisterer and the executor, and updateRegistration later uses that registerer
 * and executor.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.collection.ArrayMap
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.AppStateExecutor
import fi.selbenix.maggio.library.MaggioStandaloneAppDispatchRunnable
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import fi.selbenix.maggio.library.UserProfile

class NotificationsManager(
    private val contextProvider: () -> Context,
    private val application: Application,
    userProfile: UserProfile
) {
    private val preferences: SharedPreferences
    private val pushNotificationConfigProvider: IPushNotificationConfigProvider =
        PushNotificationConfigProviderHolder.pushNotificationConfigProvider
    private val registerer: PushNotificationRegisterer
    private val appStateExecutor: AppStateExecutor

    /**
     * A new handler is built for each message with the current context; the unchecked cast relies
     * on the filter having removed every null value.
     */
    private fun handleNotification(data: Map<String, String?>) {
        val handler = pushNotificationConfigProvider.createPushNotificationDataHandler(contextProvider())
          handler.handleNotification(data.filterValues { it != null } as Map<String, String>)
    }

    private fun processData(remoteData: Map<String, String?>?) {
        if (remoteData == null) {
            Log.warn("Wrong data in FCM message")
            return
        }
        // A missing token or task_id is only logged; the payload is still forwarded.
        val token = preferences.getString("push_instance_token", null)
        val notificationId = remoteData["task_id"]
        if (token == null) {
            Log.warn("No token stored available.")
        }
        if (notificationId == null) {
            Log.warn("Notification id is missing from  message")
        }
        handleNotification(remoteData)
    }

    /**
     * Builds a map of task_id plus each configured data key; keys absent from the bundle map to
     * null and are dropped in handleNotification; a null bundle queues a runnable that does
     * nothing.
     */
    fun processMessage(bundle: Bundle?) {
        appStateExecutor.execute(Runnable {
            if (bundle != null) {
                val map = ArrayMap<String, String?>()
                map["task_id"] = bundle.getString("task_id")
                pushNotificationConfigProvider.pushNotificationDataKeys.forEach {
                    map[it] = bundle.getString(it)
                }
                processData(map)
            }
        })
    }

    fun processMessage(message: RemoteMessage) {
        val data = message.data
        // The payload is recorded at once, before the deferred dispatch runs.
        LatestNotificationTypeHolder.receivedData(data)
        appStateExecutor.execute(MaggioStandaloneAppDispatchRunnable(message, this, 2))
    }

    /**
     * Shows a toast only when the message has a notification part and a push configuration exists.
     */
    private fun processNotification(notification: RemoteMessage.Notification?) {
        val pushNotificationConfig = pushNotificationConfigProvider.pushNotificationConfig
        if (notification == null || pushNotificationConfig == null) {
            return
        }
        showNotificationToast(notification)
    }

    private fun showNotificationToast(notification: RemoteMessage.Notification) {
        // Posting to the main looper lets a toast be shown from whatever thread this runs on; a
        // null body shows nothing.
        Handler(Looper.getMainLooper()).post {
            if (notification.body != null) {
                Toast.makeText(
                    contextProvider(),
                    notification.body,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    fun updateRegistration() {
        appStateExecutor.execute { registerer.updateRegistrationIfNeeded() }
    }

    /**
     * A bundle counts as a notification only when it carries a task_id string.
     */
    fun checkNotificationFromBundle(extras: Bundle?): Boolean {
        return extras?.getString("task_id") != null
    }

    init {
        preferences = AndroidVersionUtils.legacyPreferences(contextProvider())
        registerer = PushNotificationRegisterer(
            contextProvider(),
            application,
            userProfile
        )
        appStateExecutor = AppStateExecutor()
    }

    companion object {
        /**
         * Handles a received push message once the app state allows it.
         */
        @JvmStatic
        fun handleRemoteMessage(message: RemoteMessage, manager: NotificationsManager) {
            // The notification part is handled before the data part.
            Log.info("Received push notification: $message")
            manager.processNotification(message.notification)
            manager.processData(message.data)
        }
    }
}
