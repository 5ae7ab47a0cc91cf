/*
 * Parses an alert push payload into its optional fields; create returns null instead of throwing
 * when the payload has neither a title nor a body.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log

private const val KEY_TITLE = "title"
private const val KEY_BODY = "body"
private const val KEY_PUBLISHER_ITEM_ID = "publisher-item-id"
private const val KEY_EXTERNAL_BROWSER_URL = "external-browser-url"

class NotificationAlertDescription private constructor(data: Map<String, String>) {
    val title: String? = data[KEY_TITLE]
    val body: String? = data[KEY_BODY]
    val publisherItemId: String? = data[KEY_PUBLISHER_ITEM_ID]
    val externalBrowserUrl: String? = data[KEY_EXTERNAL_BROWSER_URL]

    val notificationIdentifier
        get() = publisherItemId?.hashCode() ?: title?.hashCode() ?: 0

    init {
        check(title != null || body != null)
    }

    companion object : PushNotificationDataHandlerDataKeyProvider {
        fun create(data: Map<String, String>): NotificationAlertDescription? {
            return try {
                NotificationAlertDescription(data)
            } catch (e: Exception) {
                Log.error(e)
                null
            }
        }

        override fun getDataKeys() = arrayOf(KEY_TITLE, KEY_BODY, KEY_PUBLISHER_ITEM_ID, KEY_EXTERNAL_BROWSER_URL)
    }
}
