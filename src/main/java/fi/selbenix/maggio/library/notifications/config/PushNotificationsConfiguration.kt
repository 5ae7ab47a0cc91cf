/*
 * Holds the push settings that Gson reads from JSON: the app id, the registration URL, the topics
 * description text and the topic array that PushNotificationSettings searches by id.
 */
package fi.selbenix.maggio.library.notifications.config

import com.google.gson.annotations.SerializedName

class PushNotificationsConfiguration(
    @SerializedName("push_app_id")
    val appId: String,

    @SerializedName("registration_url")
    val registrationUrl: String,

    @SerializedName("topics_description")
    val topicsDescription: String,

    @SerializedName("topics")
    val topics: Array<PushNotificationTopic>
)
