/*
 * Turns an alert push payload into a system notification that, when tapped, starts LaunchActivity
 * in a fresh task carrying the alert's publisher item id and browser URL as extras. Payloads that
 * NotificationAlertDescription rejects are dropped without a notification.
 */
package fi.selbenix.maggio.library.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import fi.joroistenlehti.R
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.ui.LaunchActivity

class NotificationAlertPresenter(val context: Context) : PushNotificationDataHandler {
    override fun handleNotification(data: Map<String, String>) {
        val description = NotificationAlertDescription.create(data) ?: return

        val builder = NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))

        builder.setSmallIcon(R.drawable.issue_download_notification_small_icon)
        builder.setContentTitle(description.title)
        builder.priority = NotificationCompat.PRIORITY_DEFAULT
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        // The body fills both the collapsed text and the expanded BigTextStyle; a null body leaves
        // only the title.
        description.body?.let {
            builder.setContentText(it)

            val style = NotificationCompat.BigTextStyle()
            style.bigText(it)
            builder.setStyle(style)
        }

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
        builder.setAutoCancel(true)

        val intent = Intent(context, LaunchActivity::class.java)
        // CLEAR_TASK together with NEW_TASK replaces any existing task of the app with a new
        // LaunchActivity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        description.publisherItemId?.let {
            intent.putExtra(KEY_PUBLISHER_ITEM_ID, it)
        }
        description.externalBrowserUrl?.let {
            intent.putExtra(KEY_EXTERNAL_BROWSER_URL, it)
        }

        // A per-call request code keeps this PendingIntent from matching an earlier one, since
        // intents that differ only in extras count as equal.
        val requestCode = System.currentTimeMillis().toInt()
        builder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent, AndroidVersionUtils.immutableFlag()))

        val notificationIdentifier = description.notificationIdentifier
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationIdentifier, builder.build())
    }

    companion object {
        /**
         * Underscored, unlike the hyphenated keys read from the payload.
         */
        const val KEY_EXTERNAL_BROWSER_URL = "external_browser_url"
        const val KEY_PUBLISHER_ITEM_ID = "publisher_item_id"
    }
}
