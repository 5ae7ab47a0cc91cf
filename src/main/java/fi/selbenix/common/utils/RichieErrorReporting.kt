/*
 * A singleton ErrorReporting forwards breadcrumbs and reports to a reporter installed once through
 * configure. Until configure runs, every call logs a warning and drops its input. The short
 * overloads pass null tag and extra to the full forms.
 */
package fi.selbenix.common.utils

import fi.selbenix.common.Log

object RichieErrorReporting : ErrorReporting {
    private var errorReporter: ErrorReporting? = null

    /**
     * Configure error reporter when you want to enable error reporting.
     */
    fun configure(errorReporter: ErrorReporting) {
        // Only the first reporter is kept. Later calls log a warning and return, so the reporter
        // can't be replaced.
        if (this.errorReporter != null) {
            Log.warn { "Error reporter has been set." }
            return
        }

        this.errorReporter = errorReporter
    }

    /* ErrorReporting implementation */

    override fun addBreadcrumb(message: String) {
        // Copying the field into a local allows the smart cast, and one read serves both the check
        // and the call.
        val errorReporter = errorReporter
        if (errorReporter == null) {
            Log.warn { "Error reporter not set." }
            return
        }

        errorReporter.addBreadcrumb(message)
    }

    override fun sendErrorReport(throwable: Throwable) {
        sendErrorReport(throwable, null, null)
    }

    override fun sendErrorReport(throwable: Throwable, tag: String?, extra: Any?) {
        val errorReporter = errorReporter
        if (errorReporter == null) {
            Log.warn { "Error reporter not set." }
            return
        }

        errorReporter.sendErrorReport(throwable, tag, extra)
    }

    override fun sendErrorReport(message: String) {
        sendErrorReport(message, null, null)
    }

    override fun sendErrorReport(message: String, tag: String?, extra: Any?) {
        val errorReporter = errorReporter
        if (errorReporter == null) {
            Log.warn { "Error reporter not set." }
            return
        }

        errorReporter.sendErrorReport(message, tag, extra)
    }
}
