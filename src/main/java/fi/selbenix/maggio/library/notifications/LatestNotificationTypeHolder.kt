/*
 * Records which kind of push payload arrived last: ISSUE when every NotificationIssueDownloader
 * key is present, otherwise ALERT when any alert key is present, else UNKNOWN; clear resets it to
 * null.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.editions.internal.model.NotificationType

object LatestNotificationTypeHolder {
    var notificationType: NotificationType? = null
        private set

    fun receivedData(data: Map<String, String>) {
        notificationType =
                if (data.keys.containsAll(NotificationIssueDownloader.getDataKeys().toSet()))
                    NotificationType.ISSUE
                else if (NotificationAlertDescription.getDataKeys().any { it in data.keys }) NotificationType.ALERT
                else NotificationType.UNKNOWN
    }

    fun clear() {
        notificationType = null
    }
}
