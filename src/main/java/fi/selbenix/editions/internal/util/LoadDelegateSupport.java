/*
 * Lets a class listen to one issue load without writing out the dozen LibraryIssue.LoadDelegate
 * callbacks: each callback here has an empty body, and subclasses override the few they care
 * about. Because every method is already implemented, the abstract class can't be built directly,
 * yet a subclass needs no method at all to compile.
 */
package fi.selbenix.editions.internal.util;

import fi.selbenix.maggio.reader.LibraryIssue;
import fi.selbenix.maggio.reader.loading.DataProcessor;

/**
 * A {@link LibraryIssue.LoadDelegate} that does nothing, so callers override only the callbacks
 * they need. Data is passed through unprocessed unless dataProcessorForLibraryIssue is overridden.
 */
public abstract class LoadDelegateSupport implements LibraryIssue.LoadDelegate {
    @Override
    public void libraryIssueDownloadCompleted(LibraryIssue libraryIssue) { }

    @Override
    public void libraryIssueDownloadProgressed(LibraryIssue libraryIssue, long totalBytesDownloaded, long expectedTotalBytes) { }

    @Override
    public void libraryIssueFinishedProcessing(LibraryIssue libraryIssue) { }

    @Override
    public void libraryIssueLoadCancelled(LibraryIssue libraryIssue) { }

    @Override
    public void libraryIssueLoadFailed(LibraryIssue libraryIssue, Exception error) { }

    @Override
    public void libraryIssueLoadSucceeded(LibraryIssue libraryIssue) { }

    @Override
    public void libraryIssueReadyForPresentationPreparation(LibraryIssue libraryIssue) { }

    @Override
    public void libraryIssueReceivedRequiredArchiveDownloadSize(LibraryIssue libraryIssue, long requiredDownloadSize) { }

    @Override
    public void libraryIssueReceivedResponse(LibraryIssue libraryIssue, boolean isResuming, long totalBytesDownloadedBeforeResume) { }

    @Override
    public void libraryIssueResumedDownload(LibraryIssue libraryIssue) { }

    @Override
    public void libraryIssueStartedDownload(LibraryIssue libraryIssue) { }

    @Override
    public DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean dataNeedsProcessing) {
        // Returned whatever dataNeedsProcessing says, so data that needs processing still passes
        // through unchanged unless a subclass overrides this; every issue gets the same shared
        // instance.
        return NoOpDataProcessor.INSTANCE;
    }
}
