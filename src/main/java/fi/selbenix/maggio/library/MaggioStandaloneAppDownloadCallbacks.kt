/*
 * One stateless object serves as both a URL download response interceptor and the issue
 * downloader's error handler, passing issue failures on to MaggioStandaloneApp.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.service.IssueDownloader

class MaggioStandaloneAppDownloadCallbacks private constructor() : URLDownload.ResponseInterceptor, IssueDownloader.ErrorHandler {
    override fun shouldDownloadBody(statusCode: Int, method: URLDownload.RequestMethod, headers: Map<String, String>): Boolean {
        // Every response is accepted, whatever its status, as the dist service's own requests do.
        return true
    }

    override fun onIssuePreparationFailed(issueId: String, throwable: Throwable) {
        MaggioStandaloneApp.handleIssuePreparationFailed(issueId, throwable)
    }

    /**
     * The private constructor makes INSTANCE the only instance, so both roles share it.
     */
    companion object {
        @JvmField
        val INSTANCE = MaggioStandaloneAppDownloadCallbacks()
    }
}
