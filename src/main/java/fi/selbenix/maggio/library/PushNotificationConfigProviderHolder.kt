/*
 * Holds the push notification config provider; reading it before assignment throws because it is
 * lateinit.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.notifications.IPushNotificationConfigProvider

internal object PushNotificationConfigProviderHolder {

    lateinit var pushNotificationConfigProvider: IPushNotificationConfigProvider

}
