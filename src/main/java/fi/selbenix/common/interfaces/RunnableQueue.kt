package fi.selbenix.common.interfaces

/**
 * Runs posted tasks in order, at once or after a delay in milliseconds.
 */
interface RunnableQueue {
    fun post(runnable: Runnable)

    /**
     * The delay comes first, unlike Handler.postDelayed.
     */
    fun postDelayed(delayMillis: Long, runnable: Runnable)
}
