/*
 * Saves each new Firebase push token in legacy preferences and keeps the previous token under a
 * separate key for later deregistration. It then asks the shared notifications manager to update
 * the registration. Incoming push messages are handed unchanged to that same manager.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.utils.AndroidVersionUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class RichiePushFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        const val TOKEN_KEY = "push_instance_token"
        const val PENDING_FOR_DEREGISTER_TOKEN_KEY = "pending_token"
    }

    private val notificationsManager = NotificationsManagerHolder.notificationsManager

    override fun onNewToken(token: String) {
        val preferences = AndroidVersionUtils.legacyPreferences(this)
        val oldToken = preferences.getString(TOKEN_KEY, null)

        preferences.edit().putString(TOKEN_KEY, token).apply()
        // On the first token, oldToken is null, so the pending key is written with null rather
        // than with an old token.
        if (oldToken != token) {
            preferences.edit().putString(PENDING_FOR_DEREGISTER_TOKEN_KEY, oldToken).apply()
        }

        this.notificationsManager.updateRegistration()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        this.notificationsManager.processMessage(remoteMessage)
    }
}
