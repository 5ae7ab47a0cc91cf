/*
 * Routes a push payload to a handler by its keys: the full bookmark key set, then the full
 * issue-download key set, then any alert key, and logs a warning otherwise. The first match wins,
 * and a new handler is built for each call.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import fi.selbenix.common.Log

class NotificationDataForwarder(val context: Context) : PushNotificationDataHandler {
    override fun handleNotification(data: Map<String, String>) {
        if (data.keys.containsAll(NotificationIssueBookmarkDescription.getDataKeys().toSet())) {
            NotificationIssueBookmarkAlertPresenter(context).handleNotification(data)
        } else if (data.keys.containsAll(NotificationIssueDownloader.getDataKeys().toSet())) {
            NotificationIssueDownloader(context).handleNotification(data)
        } else if (data.keys.any { it in NotificationAlertDescription.getDataKeys() }) {
            NotificationAlertPresenter(context).handleNotification(data)
        } else {
            Log.warn("Could not handle notification")
        }
    }
}
