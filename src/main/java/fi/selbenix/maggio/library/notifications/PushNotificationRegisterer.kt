/*
 * Keeps the server-side push registration in step with the stored token, the user's enabled
 * topics, the external user id, the OS version, the app version and the sender id.
 * updateRegistrationIfNeeded compares the in-memory token and topics with the stored token and the
 * topics derived from the configuration. It reports changes to analytics, then sends a
 * registration JSON through NotificationRequestHandler when anything has changed. A stored
 * pending_token is deregistered with an empty topic list and then removed. The init block seeds
 * this state from preferences and re-runs the update on every emission of the external user id.
 */
package fi.selbenix.maggio.library.notifications

import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.sendNotificationsSubscriptionStatus
import fi.selbenix.maggio.library.notifications.config.PushNotificationTopic
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.rxjava.disposables.CompositeDisposable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PushNotificationRegisterer(private val context: Context, private val application: Application, private val userProfile: UserProfile) {
    private val notificationManager: NotificationManagerCompat
    private val disposeBag: CompositeDisposable
    private val preferences: SharedPreferences
    private val pushNotificationConfigProvider: IPushNotificationConfigProvider =
        PushNotificationConfigProviderHolder.pushNotificationConfigProvider
    /**
     * The last topic list reported to analytics; a different list counts as a subscription change.
     */
    private var currentActiveTopics: List<String> = emptyList()
    /**
     * Seeded from the stored token in init, so a start with an unchanged token and unchanged
     * topics is not treated as a change.
     */
    private var currentToken: String?
    private var currentExternalUserId: String? = null
    /**
     * Limits sendInitialStatusIfNotSent to one attempt per instance.
     */
    private var initialStatusSentToAnalytics = false

    /**
     * True only when the app-level switch is on and, from Android O, no channel has importance
     * NONE; for example, one blocked channel makes the result false.
     */
    private fun areNotificationsEnabled(): Boolean {
        val activeChannelsAreDisabled: Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationManager.areNotificationsEnabled()
            } else {
                // Below Android N this checks OP_POST_NOTIFICATION through reflection on
                // AppOpsManager; any exception leaves the result true.
                val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                val appInfo = context.getApplicationInfo()
                val pkg = context.applicationContext.packageName
                val uid = appInfo.uid
                var result = true
                try {
                    val appOpsClass = Class.forName(AppOpsManager::class.java.name)
                    val checkOpNoThrowMethod = appOpsClass.getMethod(
                        "checkOpNoThrow", Integer.TYPE, Integer.TYPE, String::class.java
                    )
                    val opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION")
                    val value = opPostNotificationValue[Int::class.java] as Int
                    result = checkOpNoThrowMethod.invoke(
                        ops,
                        value,
                        Integer.valueOf(uid),
                        pkg
                    ) as Int == AppOpsManager.MODE_ALLOWED
                } catch (e: Exception) {
                    // By default assume notifications are enabled
                }
                result
            }
        val notificationChannels: Iterable<NotificationChannel> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.notificationChannels
            } else {
                // Below Android O there are no channels, so the app-level result is returned
                // alone.
                return activeChannelsAreDisabled
            }
        return activeChannelsAreDisabled && notificationChannels.firstOrNull { it.importance == NotificationManager.IMPORTANCE_NONE } == null
    }

    /**
     * A topic is kept only if it has an id, is enabled in the settings, and either has no name or
     * user-visible notifications are on; for example, an enabled unnamed A and an enabled named B
     * with visibility off give [A].
     */
    private fun currentActiveTopicsFromConfig(configuration: PushNotificationsConfiguration): List<String> {
        if (userProfile == null) {
            return emptyList()
        }
        val settings = PushNotificationSettings(userProfile, configuration)
        val userVisible = settings.areUserVisiblePushNotificationsEnabled
        val topics: Array<PushNotificationTopic> = configuration.topics
        val filteredTopics: MutableList<String> = ArrayList()
        for (t: PushNotificationTopic in topics) {
            var id: String?
            val topicId = t.id
            if (topicId != null) {
                id = if (settings.isTopicEnabled(topicId) && (t.name == null || userVisible)) {
                    topicId
                } else {
                    null
                }
            } else {
                Log.warn("null topic or null id found")
                id = null
            }
            if (id != null) {
                filteredTopics.add(id)
            }
        }
        return filteredTopics
    }

    /**
     * Builds the same body as registerToken but without a sender id and with an empty topic list;
     * a JSONException is logged and nothing is sent.
     */
    private fun deregisterToken(
        firebaseRegistrationKey: String,
        appId: String?,
        userAgent: String?,
        version: String,
        notificationRequestHandler: NotificationRequestHandler,
        externalUserId: String?,
        notificationsEnabled: Boolean
    ) {
        val topics: List<String> = ArrayList()
        val arrayCopyTopics = JSONArray(topics)
        val json = JSONObject()
        try {
            json.put("app_id", appId)
            val appInstallId: String? = AppInstallIdentifier.provider?.id
            if (appInstallId != null) {
                json.put("app_install_id", appInstallId)
            }
            json.put("firebase_registration_id", firebaseRegistrationKey)
            if (userAgent != null) {
                json.put("user_agent", userAgent)
            }
            json.put("topics", arrayCopyTopics)
            json.put("version", version)
            if (externalUserId != null) {
                json.put("external_user_id", externalUserId)
            }
            json.put("notifications_enabled", notificationsEnabled)
        } catch (e: JSONException) {
            Log.error(e)
            return
        }
        Log.info("Deregistering push notification topics for token '$firebaseRegistrationKey'")
        notificationRequestHandler.deregisterToken(json)
    }

    /**
     * Fields that may be null are added only when present; app_id is put directly, and org.json
     * drops a key whose value is null.
     */
    private fun registerToken(
        firebaseRegistrationKey: String,
        senderId: String,
        appId: String?,
        userAgent: String?,
        activeTopics: List<String>,
        version: String,
        notificationRequestHandler: NotificationRequestHandler,
        externalUserId: String?,
        notificationsEnabled: Boolean
    ) {
        val arrayCopyTopics = JSONArray(activeTopics)
        val json = JSONObject()
        try {
            json.put("app_id", appId)
            val appInstallId = AppInstallIdentifier.provider?.id
            if (appInstallId != null) {
                json.put("app_install_id", appInstallId)
            }
            json.put("firebase_registration_id", firebaseRegistrationKey)
            json.put("firebase_sender_id", senderId)
            if (userAgent != null) {
                json.put("user_agent", userAgent)
            }
            json.put("topics", arrayCopyTopics)
            json.put("version", version)
            if (externalUserId != null) {
                json.put("external_user_id", externalUserId)
            }
            json.put("notifications_enabled", notificationsEnabled)
        } catch (e: JSONException) {
            Log.error(e)
            return
        }
        Log.info("Registering push notification topics '$activeTopics' for token '$firebaseRegistrationKey'")
        notificationRequestHandler.registerToken(json)
    }

    /**
     * Reports the token and topics seeded in init; the flag is set even when there is no token or
     * the send throws, so it is never retried.
     */
    private fun sendInitialStatusIfNotSent() {
        if (!initialStatusSentToAnalytics) {
            currentToken?.let { token: String ->
                try {
                    sendNotificationsSubscriptionStatus(
                        token,
                        currentActiveTopics.toTypedArray()
                    )
                } catch (e: Exception) {
                    Log.error("Error sending notification subscription status: ${e.message}")
                }
            }
            initialStatusSentToAnalytics = true
        }
    }

    fun updateRegistrationIfNeeded() {
        sendInitialStatusIfNotSent()
        val futureToken = preferences.getString("push_instance_token", null)
        val pendingToken = preferences.getString("pending_token", null)
        // A null configuration returns before any request, so a pending_token stays stored until a
        // configuration exists.
        val pushNotificationConfig = pushNotificationConfigProvider.pushNotificationConfig
            ?: // push notifications configuration is missing so we don't need to add/remove registrations
            return
        val appId = pushNotificationConfig.appId
        val userAgentInstance = AdsPrivateApi.getUserAgentInstance()
        val userAgent = userAgentInstance.getUserAgent(application)
        val version = Librarian.getBuildVersion(context)
        val notificationRequestHandler = NotificationRequestHandler
        // Looks up the sender id resource by name; if the resource is missing, the id is 0, and
        // getString(0) throws Resources.NotFoundException.
        val senderIdStringId = context.resources.getIdentifier(
            "gcm_defaultSenderId", "string", context.packageName
        )
        val senderId = context.getString(senderIdStringId)
        val futureTopics = currentActiveTopicsFromConfig(pushNotificationConfig)
        // A change means the token or the topic list differs, and the list comparison is
        // order-sensitive; for example, [a, b] against [a] is a change.
        val subscriptionStatusChanged = !(currentToken == futureToken && currentActiveTopics == futureTopics)
        // In-memory state advances only when a token exists, so with no stored token the next call
        // still sees a change.
        if (futureToken != null && subscriptionStatusChanged) {
            sendNotificationsSubscriptionStatus(futureToken, futureTopics.toTypedArray())
            currentToken = futureToken
            currentActiveTopics = futureTopics
        }
        // os_version defaults to 0, so the first run always counts as an OS change; a missing
        // sender id preference also forces registration.
        val oldOsVersion = preferences.getInt("os_version", 0)
        val oldAppVersion = preferences.getString("app_version", null)
        val oldSenderId = preferences.getString("firebase_sender_id", null)
        val newAppVersion =
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val newOsVersion = Build.VERSION.SDK_INT
        val osVersionChanged = newOsVersion != oldOsVersion
        val appVersionChanged = newAppVersion != oldAppVersion
        val senderIdPrefIsMissing = oldSenderId == null
        val externalUserIdChanged = currentExternalUserId != userProfile.externalUserId
        // Registration needs a stored token plus at least one of the five triggers.
        val shouldRegisterAgain =
            futureToken != null && (subscriptionStatusChanged || osVersionChanged || appVersionChanged || senderIdPrefIsMissing || externalUserIdChanged)

        // Recorded whether or not registration happens, so an id change seen while no token is
        // stored does not trigger a later registration by itself.
        currentExternalUserId = userProfile.externalUserId
        if (shouldRegisterAgain) {
            // The token cannot be null here because shouldRegisterAgain requires it.
            registerToken(
                futureToken!!,
                senderId,
                appId,
                userAgent,
                futureTopics,
                version,
                notificationRequestHandler,
                userProfile.externalUserId,
                areNotificationsEnabled()
            )
            // Only the versions and the sender id are persisted; the token and topics are kept in
            // memory only.
            val editor = preferences.edit()
            editor.putInt("os_version", newOsVersion)
            editor.putString("app_version", newAppVersion)
            editor.putString("firebase_sender_id", senderId)
            editor.apply()
        }
        // A pending token is deregistered whether or not a registration happened, and is then
        // removed so it is sent once.
        if (pendingToken != null) {
            deregisterToken(
                pendingToken,
                appId,
                userAgent,
                version,
                notificationRequestHandler,
                userProfile.externalUserId,
                areNotificationsEnabled()
            )
            preferences.edit()
                .remove("pending_token")
                .apply()
        }
    }

    /**
     * Preferences must exist before the token is read; a null configuration leaves the topics
     * empty; the subscription is made last, so updates run only after the fields are set, and it
     * is held in disposeBag.
     */
    init {
        notificationManager = NotificationManagerCompat.from(context)
        disposeBag = CompositeDisposable()
        preferences = AndroidVersionUtils.legacyPreferences(context)
        currentToken = preferences.getString("push_instance_token", null)
        pushNotificationConfigProvider.pushNotificationConfig?.let { currentActiveTopics = currentActiveTopicsFromConfig(it) }
        UserProfile.externalUserIdObservable.subscribeBy { updateRegistrationIfNeeded() }.disposeIn(disposeBag)
    }
}
