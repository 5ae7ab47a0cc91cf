package fi.selbenix.editions.internal.model

/**
 * The kind of the latest push notification.
 */
enum class NotificationType {
    ALERT,
    ISSUE,
    /**
     * For a notification that is neither an alert nor an issue.
     */
    UNKNOWN,
}
