/*
 * Turns each download and processing callback from IssueDownloader into an analytics event and
 * writes it through LibraryAnalytics. Every handler follows the same path: it creates an event
 * with a fixed name, has IssueEventDecorator copy the issue's identifying attributes from the
 * ContentValues row onto it, and writes it. Only the completion handler adds an extra attribute,
 * the duration it is given. The class keeps no state between callbacks.
 */
package fi.selbenix.maggio.library.analytics

import android.content.ContentValues
import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.maggio.library.event.LibraryAnalytics

class IssueDownloadEventListener : IssueDownloader.EventListener {
    override fun onDownloadBegan(issueValues: ContentValues) {
        // Event names are fixed strings, so renaming one changes what is recorded under that
        // event.
        val event = IssueEventDecorator.decorate(Event.create("Download began"),
                IssueAnalyticsInformation(issueValues))
        LibraryAnalytics.write(event)
    }

    override fun onDownloadCancelled(issueValues: ContentValues) {
        val event = IssueEventDecorator.decorate(Event.create("Download cancelled"),
                IssueAnalyticsInformation(issueValues))
        LibraryAnalytics.write(event)
    }

    override fun onDownloadCompleted(issueValues: ContentValues, duration: Long) {
        val event = IssueEventDecorator.decorate(Event.create("Download completed"),
                IssueAnalyticsInformation(issueValues))
        // The duration goes through unchanged, in whatever unit the downloader passes in.
        event.withAttribute("Duration", duration)
        LibraryAnalytics.write(event)
    }

    override fun onDownloadFailed(issueValues: ContentValues) {
        val event = IssueEventDecorator.decorate(Event.create("Download failed"),
                IssueAnalyticsInformation(issueValues))
        LibraryAnalytics.write(event)
    }

    override fun onDownloadedIssueIsReadyToRead(issueValues: ContentValues) {
        val event = IssueEventDecorator.decorate(Event.create("Downloaded issue ready to read"),
                IssueAnalyticsInformation(issueValues))
        LibraryAnalytics.write(event)
    }

    override fun onDownloadResumed(issueValues: ContentValues) {
        val event = IssueEventDecorator.decorate(Event.create("Download resumed"),
                IssueAnalyticsInformation(issueValues))
        LibraryAnalytics.write(event)
    }

    override fun onProcessingCompleted(issueValues: ContentValues) {
        val event = IssueEventDecorator.decorate(Event.create("Processing completed"),
                IssueAnalyticsInformation(issueValues))
        LibraryAnalytics.write(event)
    }

    override fun onProcessingResumed(issueValues: ContentValues) {
        val event = IssueEventDecorator.decorate(Event.create("Processing resumed"),
                IssueAnalyticsInformation(issueValues))
        LibraryAnalytics.write(event)
    }

    override fun onProcessingStopped(issueValues: ContentValues) {
        // This handler's event name covers both a stopped download and stopped processing.
        val event = IssueEventDecorator.decorate(Event.create("Download/processing stopped"),
                IssueAnalyticsInformation(issueValues))
        LibraryAnalytics.write(event)
    }
}
