/*
 * Combines the user's stored choices with the configured topics to tell whether push notifications
 * and each topic are on. A topic's state is the user's override when one exists, otherwise its
 * autoEnable default. Saving a topic copies the stored override map, changes one entry and writes
 * the whole map back.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.notifications.config.PushNotificationTopic
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration

class PushNotificationSettings(
    private val userProfile: UserProfile,
    private val pushNotificationConfig: PushNotificationsConfiguration
) {
    /**
     * Scans the topics in array order and returns the first match, so when two topics share an id
     * the later one is ignored.
     */
    private fun topicWithIdentifier(id: String): PushNotificationTopic? {
        this.pushNotificationConfig.topics.forEach {
            if (it.id == id) {
                return@topicWithIdentifier it
            }
        }

        return null
    }

    var areUserVisiblePushNotificationsEnabled: Boolean
        get() = this.userProfile.areUserVisiblePushNotificationsEnabled()
        set(enabled) {
            this.userProfile.setAreUserVisiblePushNotificationsEnabled(enabled)
        }

    fun isTopicEnabled(id: String): Boolean {
        // An id missing from the configuration reads as off, even if an override was saved for it.
        // Example: with autoEnable true, an override of false gives false, and no override gives
        // true.
        val topic = this.topicWithIdentifier(id) ?: return false
        this.userProfile.pushTopicEnableOverrides()?.get(topic.id)?.let {
            return it
        }

        return topic.autoEnable
    }

    fun setTopicEnabled(id: String, value: Boolean) {
        val map = this.userProfile.pushTopicEnableOverrides()?.toMutableMap() ?: mutableMapOf()
        map[id] = value

        this.userProfile.setPushTopicEnableOverrides(map)
    }
}
