package fi.selbenix.maggio.library.notifications

/**
 * Receives the notification's data as key to value. Values may be null when a key was requested
 * but absent.
 */
interface PushNotificationDataHandler {
    fun handleNotification(data: Map<String, String?>)
}
