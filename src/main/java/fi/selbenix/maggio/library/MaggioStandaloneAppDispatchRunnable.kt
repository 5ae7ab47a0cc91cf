/*
 * Defers one of four unrelated calls through a single Runnable type, with the two untyped fields
 * carrying that call's arguments.
 */
package fi.selbenix.maggio.library

import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.maggio.library.bookshelflist.ListAPICache
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.reader.rendering.RuleEngine
import fi.selbenix.rxjava.SingleEmitter

// One Runnable shared by several call sites; classId selects the task to run.
class MaggioStandaloneAppDispatchRunnable(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val classId: Int
) : Runnable {
    override fun run() {
        // Ids 0 to 2 pick fixed tasks and any other id goes to RuleEngine; the casts throw if the
        // fields don't match the id, and for id 2 the order is reversed, with the RemoteMessage
        // first and the NotificationsManager second.
        when (classId) {
            0 -> MaggioStandaloneApp.completeEmitter(first as MaggioStandaloneApp, second as SingleEmitter<*>)
            1 -> ListAPICache.processKey(first as ListAPICache, second as String)
            2 -> NotificationsManager.handleRemoteMessage(first as RemoteMessage, second as NotificationsManager)
            else -> RuleEngine.processInput(first as RuleEngine, second as String)
        }
    }
}
