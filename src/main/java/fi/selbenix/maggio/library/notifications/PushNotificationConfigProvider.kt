/*
 * Supplies the settings that the manager and registerer read. The data keys are the issue
 * downloader's keys followed by the alert description's keys, duplicates kept. Each handler
 * request returns a new NotificationDataForwarder. The configuration comes from the user profile
 * and may be null.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration

class PushNotificationConfigProvider(val userProfile: UserProfile) : IPushNotificationConfigProvider {
    override val pushNotificationDataKeys: Array<String>
        get() {
            val issueDownloaderKeys = NotificationIssueDownloader.getDataKeys()
            val alertDescriptionKeys = NotificationAlertDescription.getDataKeys()
            return issueDownloaderKeys + alertDescriptionKeys
        }

    override fun createPushNotificationDataHandler(context: Context): PushNotificationDataHandler {
        return NotificationDataForwarder(context)
    }

    override val pushNotificationConfig: PushNotificationsConfiguration?
        get() = userProfile.pushNotificationsConfiguration
}
