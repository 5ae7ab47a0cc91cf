/*
 * Declares what a push notification setup supplies: an optional configuration, a context-bound
 * data handler factory and data key names.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration

interface IPushNotificationConfigProvider {
    val pushNotificationConfig: PushNotificationsConfiguration?
    fun createPushNotificationDataHandler(context: Context): PushNotificationDataHandler
    val pushNotificationDataKeys: Array<String>
}
