/*
 * Executor that posts each command to a Handler on the main looper. If that Handler could not be
 * created, commands are silently dropped.
 */
package fi.selbenix.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object UiThreadExecutor : Executor {
    // Null when no main looper is available
    private val handler: Handler? = try {
        Handler(Looper.getMainLooper())
    } catch (e: Exception) {
        null
    }

    override fun execute(command: Runnable) {
        handler?.post(command)
    }
}
