/*
 * Creates and deletes notification channels, and both functions do nothing below Android O, where
 * channels do not exist. configureNotificationChannel picks low or default importance from one
 * flag and always creates the channel without sound.
 */
@file:JvmName("NotificationUtils")

package fi.selbenix.maggio.library.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

@Suppress("Deprecation")
fun configureNotificationChannel(
    context: Context,
    channelId: String,
    name: String,
    lowImportance: Boolean
) {

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return
    }

    // lowImportance true gives IMPORTANCE_LOW, which shows without interrupting; false gives
    // IMPORTANCE_DEFAULT.
    val importance = if (lowImportance) {
        NotificationManager.IMPORTANCE_LOW
    } else {
        NotificationManager.IMPORTANCE_DEFAULT
    }
    val notificationChannel = NotificationChannel(channelId, name, importance)

    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Clearing the sound makes the channel silent even at default importance.
    notificationChannel.setSound(null, null)
    notificationManager.createNotificationChannel(notificationChannel)
}

fun deleteNotificationChannel(context: Context, channelId: String) {

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return
    }

    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.deleteNotificationChannel(channelId)
}
