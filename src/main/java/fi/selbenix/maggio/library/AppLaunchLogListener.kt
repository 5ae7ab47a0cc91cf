package fi.selbenix.maggio.library

/**
 * Receives launch progress updates as a log string and a completed step count.
 */
interface AppLaunchLogListener {
    /**
     * @param log the new log string
     *
     * Notifies a listener that the app launch log has changed.
     */
    fun onLogChanged(log: String)

    /**
     * @param progress The current progress in number of steps
     *
     * Notifies a listener that one step in the app launch flow has been completed.
     */
    fun onStepCompleted(progress: Int)
}
