/*
 * Turns a bookmark push payload into a tappable notification that reopens the app at a given issue
 * page. handleNotification parses the data map through NotificationIssueBookmarkDescription. When
 * parsing fails it returns without showing anything. Otherwise it builds the notification and
 * wraps a LaunchActivity intent carrying the issue guid and page in a PendingIntent. It then posts
 * the notification under an id derived from that guid and page.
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

class NotificationIssueBookmarkAlertPresenter(val context: Context) :
    PushNotificationDataHandler {

    override fun handleNotification(data: Map<String, String>) {
        val description = NotificationIssueBookmarkDescription.create(data)
        description?.let {
            // The channel id only takes effect on Android O and later; older versions ignore it.
            val builder = NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id)).apply {
                setSmallIcon(R.drawable.issue_download_notification_small_icon)
                // The title is the app's own label rather than anything from the payload, and the
                // body is repeated in BigTextStyle so long text can expand past one line.
                setContentTitle(context.getString(context.applicationInfo.labelRes))
                setContentText(description.body)
                setStyle(NotificationCompat.BigTextStyle().bigText(description.body))
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                setAutoCancel(true)
            }

            val intent = Intent(context, LaunchActivity::class.java).apply {
                // CLEAR_TASK together with NEW_TASK discards any existing task of the app, so
                // LaunchActivity starts as a fresh root.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                // These extra keys match the payload keys that the description reads the guid and
                // page from.
                putExtra("issue-guid", description.issueGuid)
                putExtra("issue-page", description.issuePage)
            }

            // Truncated to Int, the time in milliseconds serves only as a request code that differs
            // between notifications, so earlier pending intents are not replaced.
            val currentTimeMillis = System.currentTimeMillis()
            val pendingIntent: PendingIntent = PendingIntent.getActivity(
                context,
                currentTimeMillis.toInt(),
                intent,
                AndroidVersionUtils.immutableFlag()
            )

            // Priority only affects devices before Android O; later versions use the channel's
            // importance instead.
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
            builder.setContentIntent(pendingIntent)

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Because the id comes from guid and page, a second push for the same page replaces
            // the visible notification instead of adding another.
            notificationManager.notify(description.getNotificationIdentifier(), builder.build())
        }
    }
}
