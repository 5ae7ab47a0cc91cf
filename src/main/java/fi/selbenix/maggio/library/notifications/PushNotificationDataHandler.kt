package fi.selbenix.maggio.library.notifications

/**
 * Receives the notification's data as key to value; keys that were requested but absent are left
 * out.
 */
interface PushNotificationDataHandler {
    fun handleNotification(data: Map<String, String>)
}
