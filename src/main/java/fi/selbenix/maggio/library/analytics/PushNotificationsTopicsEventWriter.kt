/*
 * Builds and writes three push notification analytics events: a change of the master switch, a
 * change to one topic's selection, and a subscription status report that carries the token and the
 * subscribed topics. The constants hold the event names and attribute keys. Each function creates
 * its event, chains on its attributes and writes it at once through LibraryAnalytics.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

const val PUSH_NOTIFICATIONS_MASTER_SWITCH_CHANGED = "Push notifications: master switch changed"

const val PUSH_NOTIFICATION_MASTER_STATE = "PushNotificationMasterState"

const val PUSH_NOTIFICATIONS_TOPIC_SWITCH_CHANGED = "Push notifications: topic switch changed"

const val PUSH_NOTIFICATION_TOPIC_ID = "PushNotificationTopicID"
const val PUSH_NOTIFICATION_TOPIC_STATE = "PushNotificationTopicState"

const val PUSH_NOTIFICATIONS_SUBSCRIPTION_STATUS = "Push notifications: subscription status"

const val PUSH_NOTIFICATION_TOKEN = "PushNotificationToken"

const val PUSH_NOTIFICATION_SUBSCRIBED_TOPICS = "PushNotificationSubscribedTopics"

fun onMasterSwitchChange(enabled: Boolean) {
    val event = Event.create(PUSH_NOTIFICATIONS_MASTER_SWITCH_CHANGED)
            .withAttribute(PUSH_NOTIFICATION_MASTER_STATE, enabled)
    LibraryAnalytics.write(event)
}

fun onTopicDidChangeSelection(topicId: String, selected: Boolean) {
    val event = Event.create(PUSH_NOTIFICATIONS_TOPIC_SWITCH_CHANGED)
            .withAttribute(PUSH_NOTIFICATION_TOPIC_ID, topicId)
            .withAttribute(PUSH_NOTIFICATION_TOPIC_STATE, selected)
    LibraryAnalytics.write(event)
}

/**
 * The topics are sent as one string, not as an array attribute.
 */
fun sendNotificationsSubscriptionStatus(notificationToken: String, topicIds: Array<String>?) {
    val event = Event.create(PUSH_NOTIFICATIONS_SUBSCRIPTION_STATUS)
            .withAttribute(PUSH_NOTIFICATION_TOKEN, notificationToken)
            .withAttribute(PUSH_NOTIFICATION_SUBSCRIBED_TOPICS, topicsToString(topicIds))
    LibraryAnalytics.write(event)
}

/**
 * Sorting makes the result independent of input order: ["b", "a"] gives "a, b", because
 * joinToString separates items with ", " by default. A null array gives an empty string.
 */
private fun topicsToString(topicIds: Array<String>?): String {
    return topicIds?.sortedArray()?.joinToString() ?: ""
}
