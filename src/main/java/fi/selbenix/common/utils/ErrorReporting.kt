package fi.selbenix.common.utils

/**
 * Sends errors and breadcrumbs to a crash reporting service; [tag] names the context of the
 * report and [extra] carries details.
 */
interface ErrorReporting {
    fun addBreadcrumb(message: String)

    fun sendErrorReport(throwable: Throwable)

    /**
     * tag and extra are nullable, so a report may carry neither.
     */
    fun sendErrorReport(throwable: Throwable, tag: String?, extra: Any?)

    fun sendErrorReport(message: String)

    fun sendErrorReport(message: String, tag: String?, extra: Any?)
}
