package fi.selbenix.common.async

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.interfaces.RunnableQueue

/**
 * Makes [RunnableQueue]s that run their tasks in order on a looper's thread, the main thread by
 * default.
 */
class RunnableHandlerQueue @JvmOverloads constructor(private val looper: Looper = Looper.getMainLooper()) {
    fun newQueue(): RunnableQueue {
        // Each queue gets its own Handler. Tasks keep their order within one queue, and all queues
        // on one looper share its thread.
        val handler = Handler(looper)
        return object : RunnableQueue {
            override fun post(runnable: Runnable) {
                handler.post(runnable)
            }

            override fun postDelayed(delayMillis: Long, runnable: Runnable) {
                // The argument order differs from Handler.postDelayed: the delay comes first here.
                handler.postDelayed(runnable, delayMillis)
            }
        }
    }
}
