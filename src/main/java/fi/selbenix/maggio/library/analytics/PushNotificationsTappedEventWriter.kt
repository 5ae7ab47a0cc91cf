/*
 * Records a push notification tap as one analytics event, and adds the article's id and found flag
 * only when tap details are given.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

const val PUSH_NOTIFICATIONS_TAPPED = "Push notifications: tapped"

/**
 * The publisher item id is sent under this key.
 */
const val PUSH_NOTIFICATIONS_TAPPED_ANALYTICS_ID = "analyticsId"
const val PUSH_NOTIFICATIONS_TAPPED_WAS_FOUND = "wasFound"

fun userDidTapAPushNotification(pushArticleTapInfo: PushArticleTapInfo?) {
    var event = Event.create(PUSH_NOTIFICATIONS_TAPPED)
    // With null tap info, the event is written with its name only.
    if (pushArticleTapInfo != null) {
        event = event.withAttribute(
            PUSH_NOTIFICATIONS_TAPPED_ANALYTICS_ID, pushArticleTapInfo.publisherItemId
        )
            .withAttribute(
                PUSH_NOTIFICATIONS_TAPPED_WAS_FOUND, pushArticleTapInfo.wasFound
            )
    }
    LibraryAnalytics.write(event)
}
