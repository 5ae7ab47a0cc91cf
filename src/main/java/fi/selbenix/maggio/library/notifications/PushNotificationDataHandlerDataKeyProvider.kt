/*
 * Supplies, through one method, an implementer's payload data keys.
 */
package fi.selbenix.maggio.library.notifications

interface PushNotificationDataHandlerDataKeyProvider {
    fun getDataKeys(): Array<String>
}
