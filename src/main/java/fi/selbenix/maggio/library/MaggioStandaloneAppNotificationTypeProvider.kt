/*
 * Reports the latest notification type held by LatestNotificationTypeHolder, falling back to
 * UNKNOWN when none is stored.
 */
package fi.selbenix.maggio.library

import fi.selbenix.editions.internal.model.NotificationType
import fi.selbenix.maggio.library.notifications.LatestNotificationTypeHolder

internal object MaggioStandaloneAppNotificationTypeProvider : () -> NotificationType {
    override fun invoke(): NotificationType {
        return LatestNotificationTypeHolder.notificationType ?: NotificationType.UNKNOWN
    }
}
