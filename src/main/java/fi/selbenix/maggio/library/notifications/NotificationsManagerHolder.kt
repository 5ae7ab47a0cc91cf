/*
 * Holds one process-wide NotificationsManager; configure must run before notificationsManager is
 * read, or lateinit throws, and each further call replaces the manager.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Application
import android.content.Context
import fi.selbenix.maggio.library.UserProfile

object NotificationsManagerHolder {
    lateinit var notificationsManager: NotificationsManager
        private set

    fun configure(
        context: Context,
        application: Application, userProfile: UserProfile
    ) {
        notificationsManager = NotificationsManager({ context }, application, userProfile)
    }
}
