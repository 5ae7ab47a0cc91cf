/*
 * Drives the loading of one issue. It downloads the metadata and the archive side by side,
 * extracts the archive while its bytes are still arriving, and feeds each extracted file to an
 * IssueProcessor that also fetches the ads, reporting every stage to one Listener. Boolean flags
 * record that the archive, metadata and ads have downloaded and that extraction and processing
 * have finished; the check methods read these flags to decide when to report readiness, download
 * completion or overall success. Most helper callbacks assert the main thread, and background work
 * posts back through a main-thread Handler. A caller sets the listener, then calls startDownload,
 * continueDownload or continueProcessing while INITIALIZED; success, failure and cancellation all
 * return through clearState.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.IOUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class IssueLoadContext {
    /**
     * While the time since the first download response is under this many milliseconds,
     * notifyDownloadProgressed reports minimal progress (-1, -1) as long as the archive has fewer
     * than 1 MiB downloaded.
     */
    private static final long SHOULD_SEND_FIRST_PROGRESS_UPDATE_AFTER_MS = 1500;

    /**
     * The constructor and clearState set INITIALIZED, startOrContinueDownload sets DOWNLOADING,
     * archive success or continueProcessing sets PROCESSING, and processor success sets PROCESSED;
     * cancel() does nothing in INITIALIZED or PROCESSED.
     */
    public enum State {
        INVALID,
        INITIALIZED,
        DOWNLOADING,
        PROCESSING,
        PROCESSED,
    }

    /**
     * Callbacks are invoked on the thread that drives each stage, which the main-thread assertions
     * in this class make the main thread in most cases; issueLoadContextDataProcessor is asked for
     * a processor with metadata set to true for the metadata download and false for the archive,
     * where returning null makes startExtraction throw.
     */
    public interface Listener {
        void issueLoadContextStartedDownload(IssueLoadContext context);
        void issueLoadContextReceivedResponse(IssueLoadContext context, boolean didResume, long bytesAlreadyDownloaded);
        void issueLoadContextResumedDownload(IssueLoadContext context);
        void issueLoadContextProgressedDownload(IssueLoadContext context, long currentlyDownloadedBytes, long totalBytesExpected);
        void issueLoadContextFinishedExtracting(IssueLoadContext context);
        void issueLoadContextProgressedProcessing(IssueLoadContext context, float processingProgress);
        void issueLoadContextFinishedProcessing(IssueLoadContext context, Issue issue, byte[] rawJSONData, boolean wasLocallyStored);
        void issueLoadContextLoadSucceeded(IssueLoadContext context);
        void issueLoadContextLoadFailed(IssueLoadContext context, Exception error);
        void issueLoadContextLoadCancelled(IssueLoadContext context);
        void issueLoadContextDownloadComplete(IssueLoadContext context);
        void issueLoadContextIssueReadyToBeOpened(IssueLoadContext context, Issue issue);
        void issueLoadContextMetadataDownloaded(IssueLoadContext context);
        DataProcessor issueLoadContextDataProcessor(IssueLoadContext context, boolean metadata);
        void issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext context, long archiveDownloadSize);
    }

    /* package */ Listener mListener;
    /* package */ boolean mCancelled;
    /* package */ String mIssueID;
    private URL mArchiveURL;
    /**
     * Can be unknown (zero or negative) at construction; it is then filled in from the first
     * positive expected length reported by the download, or from the request range content length
     * when it is exactly -1.
     */
    private long mArchiveDownloadSize;
    /* package */ int mArchiveVersion;
    private boolean mArchiveDataNeedsProcessing;
    private URL mMetadataURL;
    private long mMetadataDownloadSize;
    /* package */ int mMetadataVersion;
    /* package */ boolean mMetadataNeedsProcessing;
    /* package */ File mMetadataXMLPath;
    /* package */ File mPartialIssueJSONPath;
    /* package */ File mAdsContainerDir;
    private File mDownloadDestinationDirectory;
    private File mExtractionDirectory;
    private AdManager mAdManager;
    private IUrlDownloadQueue mUrlDownloadQueue;
    private RuleEngine mRuleEngine;

    /* package */ MetadataDownload mMetadataDownload;
    private IssueDownload mIssueDownload;
    private ArchiveExtractor mArchiveExtractor;
    private IssueProcessor mIssueProcessor;
    private File mDownloadDestinationFile;

    private State mState;
    /**
     * Single-thread executors keep each queue's tasks in submission order; mBackgroundExecutor
     * serialises the metadata issue to JSON, and mFileSystemExecutor, supplied by the caller,
     * writes the files.
     */
    private Executor mInternalExecutor;
    /* package */ Executor mBackgroundExecutor;
    /* package */ Executor mFileSystemExecutor;
    /* package */ Handler mMainThreadHandler;

    private CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;

    /**
     * Counts downloaded bytes of archive and ads.
     */
    private long mTotalBytesDownloaded;

    /**
     * Counts downloaded file sizes of archive and ads.
     */
    private long mTotalBytesExpected;

    /**
     * {@link #mTotalBytesDownloaded} at the point where real progress starts being reported.
     */
    private long mByteCountAtStartOfTellingRealProgress;

    /**
     * {@link #mTotalBytesDownloaded} at the most recent reconnect.
     */
    private long mBytesDownloadedBeforeResume;

    /**
     * Latest ad byte counts reported by the IssueProcessor; they are added to the archive counts
     * in updateDownloadBytes.
     */
    private long mAdBytesDownloaded;

    private long mArchiveBytesDownloaded;

    private long mAdBytesExpected;

    /**
     * SystemClock.elapsedRealtime() of the first download response; it stays 0 until then and is
     * set only once per object.
     */
    private long mFirstDownloadResponseTime;

    /**
     * A reference to a {@link DataProcessor} that is to process the archive's downloaded data.
     * This one is used for the downloaded data.
     */
    private DataProcessor mPackageDataProcessor;

    /**
     * Keeps track of whether the package has been successfully downloaded.
     */
    private boolean mArchiveDownloaded;

    /**
     * Keeps track of whether the metadata has been successfully downloaded.
     */
    /* package */ boolean mMetadataDownloaded;

    /**
     * Keeps track of whether the ads have been successfully downloaded.
     */
    private boolean mAdsDownloaded;

    /**
     * Keeps track of whether the package has been successfully extracted.
     */
    private boolean mPackageExtracted;

    /**
     * Keeps track of whether the issue has been successfully processed.
     */
    private boolean mIssueProcessed;

    private Issue mProcessedIssue;
    /* package */ Issue mMetadataIssue;

    /**
     * Is true after we have already notified `issueLoadContextIssueReadyToBeOpened`.
     */
    private boolean mHasNotifiedOfIssueReadyToBeOpened;

    /**
     * The current processing progress, from 0.0 to 1.0.
     */
    private float mProcessingProgress;

    /**
     * Stores the configuration, starts in INITIALIZED, and creates the ads and download
     * directories if they are missing. Constructing the object therefore touches the file system
     * and throws IllegalStateException if either directory cannot be created. The Handler is bound
     * to the main Looper, so posts reach the main thread whichever thread builds the object.
     */
    public IssueLoadContext(RuleEngine ruleEngine, AdManager adManager, String issueID, URL archiveURL, long archiveDownloadSize,
                                   int archiveVersion, boolean archiveDataNeedsProcessing, URL metadataURL, long metadataDownloadSize,
                                   int metadataVersion, boolean metadataNeedsProcessing, File metadataXMLPath, File partialIssueJSONPath,
                                   File downloadDestinationDirectory, File extractionDirectory, File adsContainerDir,
                                   IUrlDownloadQueue urlDownloadQueue, Executor fileSystemExecutor,
                                   CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener) {
        mRuleEngine = ruleEngine;
        mAdManager = adManager;
        mIssueID = issueID;
        mArchiveURL = archiveURL;
        mArchiveDownloadSize = archiveDownloadSize;
        mArchiveVersion = archiveVersion;
        mArchiveDataNeedsProcessing = archiveDataNeedsProcessing;
        mMetadataURL = metadataURL;
        mMetadataDownloadSize = metadataDownloadSize;
        mMetadataVersion = metadataVersion;
        mMetadataNeedsProcessing = metadataNeedsProcessing;
        mMetadataXMLPath = metadataXMLPath;
        mPartialIssueJSONPath = partialIssueJSONPath;
        mDownloadDestinationDirectory = downloadDestinationDirectory;
        mExtractionDirectory = extractionDirectory;
        mAdsContainerDir = adsContainerDir;
        mUrlDownloadQueue = urlDownloadQueue;
        mFileSystemExecutor = fileSystemExecutor;

        mState = State.INITIALIZED;
        mInternalExecutor = Executors.newSingleThreadExecutor();
        mBackgroundExecutor = Executors.newSingleThreadExecutor();
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        if (!mAdsContainerDir.exists()) {
            if (!mAdsContainerDir.mkdirs()) {
                throw new IllegalStateException("unable to create ads container directory: "
                        + mAdsContainerDir);
            }
        }
        if (!mDownloadDestinationDirectory.exists()) {
            if (!mDownloadDestinationDirectory.mkdirs()) {
                throw new IllegalStateException("unable to create download directory: "
                        + mDownloadDestinationDirectory);
            }
        }

        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
    }

    /**
     * Success requires all five completion flags and that the download, metadata download and
     * processor references have been nulled, which their own success paths do; each completion
     * path calls this, and only the last one to finish gets through. clearState then returns the
     * state to INITIALIZED, so a later cancel() is a no-op.
     */
    private void checkDidSucceed() {
        if (
            mArchiveDownloaded &&
            mMetadataDownloaded &&
            mAdsDownloaded &&
            mPackageExtracted &&
            mIssueProcessed &&
            mIssueDownload == null &&
            mMetadataDownload == null &&
            mIssueProcessor == null
        ) {
            clearState();
            Log.info("Load succeeded.");
            mListener.issueLoadContextLoadSucceeded(this);
        }
    }

    /* package */ void checkNotifyingDownloadComplete() {
        // There is no once-only guard, so every call made after all three downloads are flagged
        // notifies the listener again.
        if (mAdsDownloaded && mArchiveDownloaded && mMetadataDownloaded) {
            mListener.issueLoadContextDownloadComplete(this);
        }
    }

    /**
     * Notifies our listener if the issue is ready to be opened.
     * Should be called when any prerequisite for that changes.
     */
    /* package */void checkNotifyingIssueReadyToBeOpened() {
        // Readiness needs a processed issue (from onIssueReadyToBeOpened or processing success)
        // plus the archive, metadata and ads downloaded and the package extracted.
        if (!mArchiveDownloaded || !mMetadataDownloaded || mProcessedIssue == null || !mAdsDownloaded || !mPackageExtracted) {
            return;
        }
        if (mHasNotifiedOfIssueReadyToBeOpened) {
            // already notified
            return;
        }
        // The flag makes the notification fire once per load; startDownload, continueDownload and
        // continueProcessing clear it again.
        mHasNotifiedOfIssueReadyToBeOpened = true;
        // The issue is captured now because checkDidSucceed may call clearState, which nulls
        // mProcessedIssue, before the posted runnable runs.
        final Issue issue = mProcessedIssue;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A cancel() between posting and running sets mCancelled, so the listener is not
                // told about an issue from a cancelled load.
                if (mCancelled) {
                    return;
                }
                mListener.issueLoadContextIssueReadyToBeOpened(IssueLoadContext.this, issue);
            }
        };

        mMainThreadHandler.post(runnable);
    }

    /**
     * Checks if we should start the issue processing after more data has arrived.
     */
    private void checkStartingIssueProcessor() {
        // Never starts before the metadata is written, since processing reads its issue JSON.
        // Otherwise skips starting in the cases below unless extraction has finished; with
        // extraction done, beginProcessing is called even when processing already began.
        if (!mMetadataDownloaded ||
                ((mProcessedIssue != null || mIssueProcessor == null || mIssueProcessor.hasBegunProcessing())
                && !mPackageExtracted))
        {
            Log.verbose("mIssueProcessor already processing, not starting, processing: %s ", mIssueProcessor != null ? mIssueProcessor.hasBegunProcessing() : false);
        }  else {
            // Even with extraction finished, the processor can already be gone, for example after
            // it succeeded and was nulled, so it is checked before beginProcessing.
            if (mIssueProcessor != null) {
                mIssueProcessor.beginProcessing();
            }
        }
    }

    /**
     * Cancels each helper and nulls it, so extractor callbacks that compare against
     * mArchiveExtractor ignore a cancelled extractor, and checkDidSucceed sees the references
     * gone. The completion flags and mCancelled are left as they are; the public start methods
     * reset them.
     */
    private void clearState() {
        mState = State.INITIALIZED;
        mProcessedIssue = null;
        mPackageDataProcessor = null;

        if (mMetadataDownload != null) {
            mMetadataDownload.cancel();
            mMetadataDownload = null;
        }

        if (mIssueDownload != null) {
            mIssueDownload.cancel();
            mIssueDownload = null;
        }

        if (mArchiveExtractor != null) {
            mArchiveExtractor.cancel();
            mArchiveExtractor = null;
        }

        if (mIssueProcessor != null) {
            mIssueProcessor.cancel();
            mIssueProcessor = null;
        }
    }

    /* package */ void failedWithError(final Exception error) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    failedWithErrorInternal(error);
                }
            });
        } else {
            failedWithErrorInternal(error);
        }
    }

    private void failedWithErrorInternal(Exception error) {
        Assertions.assertMainThread();

        // Once cancelled, the listener has already been told via issueLoadContextLoadCancelled, so
        // failures that arrive afterwards are dropped.
        if (mCancelled) {
            return;
        }

        Log.error(String.format("Download for issue failed with error '%s'", error != null ? error.getMessage() : ""));
        if (mIssueDownload != null) {
            mIssueDownload.cancel();
        }

        clearState();
        mListener.issueLoadContextLoadFailed(this, error);
    }

    /**
     * Turns archive and ad byte counts into one progress report. The values passed to the listener
     * are either -1/-1 as a placeholder, or the downloaded and expected totals measured from a
     * baseline byte count. A passed value of -1 for expected means the total size is unknown.
     */
    private void notifyDownloadProgressed(boolean didDownloadBytes) {
        if (mCancelled) {
            return;
        }

        updateDownloadBytes();

        // Minimal progress applies when the archive size is unknown, when no ad bytes have come in
        // and the archive is under 1% by integer division, or within 1500 ms of the first
        // response. Example: 400,000 of 50,000,000 bytes gives 40,000,000 / 50,000,000 = 0, which
        // is under 1.
        final boolean shouldSendMinimalProgress = getExpectedArchiveDownloadSize() <= 0 ||
                (getAdBytesDownloaded() <= 0 && (mTotalBytesExpected <= 0 || (mArchiveDownloadSize > 0 && (mArchiveBytesDownloaded * 100 / mArchiveDownloadSize < 1)))) ||
                (SystemClock.elapsedRealtime() - mFirstDownloadResponseTime < SHOULD_SEND_FIRST_PROGRESS_UPDATE_AFTER_MS);

        long totalBytesDownloaded;
        long expectedBytesDownloaded;

        // 1048576 bytes = 1 MiB
        if (didDownloadBytes && mArchiveBytesDownloaded < 1048576L && shouldSendMinimalProgress) {
            // send minimal progress information so UI is consistent
            totalBytesDownloaded = -1;
            expectedBytesDownloaded = -1;
        } else { // Normal issue.
            if (mByteCountAtStartOfTellingRealProgress < 0) {
                if (didDownloadBytes) {
                    // Example: 12,000,000 total bytes and 10,000,000 bytes before the resume give
                    // a baseline of 2,000,000.
                    mByteCountAtStartOfTellingRealProgress = mTotalBytesDownloaded - mBytesDownloadedBeforeResume;
                    if (mByteCountAtStartOfTellingRealProgress < 0) {
                        String logMsg = String.format("Invalid byteCountAtStartOfTellingRealProgress %l. totalBytesDownloaded " +
                                "%l, bytesDownloadedBeforeResume %l.", mByteCountAtStartOfTellingRealProgress,
                                mTotalBytesDownloaded, mBytesDownloadedBeforeResume);
                        Log.error(logMsg);
                        // A negative baseline is clamped to 0 after logging, so the reported
                        // counts never exceed the raw totals.
                        mByteCountAtStartOfTellingRealProgress = 0;
                    }
                } else {
                    // If not downloading first reported bytes are bytesDownloadedBeforeResume
                    mByteCountAtStartOfTellingRealProgress = mBytesDownloadedBeforeResume;
                }

                // If byteCountAtStartOfTellingRealProgress == totalBytesExpected, UI doesn't update downloaded bytes.
                // Decrement it by one in that case to make sure UI updates.
                if (mByteCountAtStartOfTellingRealProgress == mTotalBytesExpected && mTotalBytesExpected > 0) {
                    // Example: with 5,000 expected and a baseline of 5,000, the baseline becomes
                    // 4,999, so a finished download reports 1 of 1 rather than 0 of 0.
                    mByteCountAtStartOfTellingRealProgress--;
                }
            }

            if (mTotalBytesExpected > 0) {
                // Example: 2,000,000 downloaded of 51,000,000 expected, with a baseline of 0,
                // reports 2,000,000 of 51,000,000; with a baseline of 1,000,000 it reports
                // 1,000,000 of 50,000,000.
                totalBytesDownloaded = mTotalBytesDownloaded - mByteCountAtStartOfTellingRealProgress;
                expectedBytesDownloaded = mTotalBytesExpected - mByteCountAtStartOfTellingRealProgress;
            } else {
                totalBytesDownloaded = mTotalBytesDownloaded - mByteCountAtStartOfTellingRealProgress;
                expectedBytesDownloaded = -1;
            }
        }

        mListener.issueLoadContextProgressedDownload(this, totalBytesDownloaded, expectedBytesDownloaded);

    }

    // Starts extraction and processing immediately, so only call this when there is more
    // data than just HTTP headers to read.
    private void startExtraction() {
        Log.debug("startExtraction, mArchiveExtractor: " + mArchiveExtractor);
        Assertions.assertMainThread();
        // The package data processor is created once per load, is cleared by clearState, and is
        // only requested when the archive data needs processing; otherwise null is passed to the
        // extractor.
        if (mArchiveDataNeedsProcessing && mPackageDataProcessor == null) {
            // Create package data processor.
            mPackageDataProcessor = mListener.issueLoadContextDataProcessor(this, false);
            if (mPackageDataProcessor == null) {
                throw new IllegalStateException("issueLoadContextDataProcessor returned null");
            }
        }

        // Create and start processing.
        startProcessing();

        // Create and start extraction.
        mArchiveExtractor = new ArchiveExtractor();

        // An unknown size is left unset here; issueDownloadReceivedRequiredContentLength or
        // issueDownloadDidSucceed supplies it to the extractor later.
        if (mArchiveDownloadSize > 0) {
            mArchiveExtractor.setSourceFileSize(mArchiveDownloadSize);
        }

        mArchiveExtractor.setListener(new ArchiveExtractor.Listener() {
            @Override
            public void onExtractedFile(ArchiveExtractor extractor, String relativeFilePath) {
                Log.debug("onExtractedFile, relativeFilePath: " + relativeFilePath);
                // clearState can null or replace the extractor while it still has callbacks
                // queued, so callbacks from any other extractor are ignored.
                if (mArchiveExtractor != extractor) {
                    Log.error("not our extractor, not adding file: " + relativeFilePath);
                    return;
                }

                Assertions.assertMainThread();

                // Each extracted file gives processing another chance to begin, which only happens
                // once the metadata has been written.
                checkStartingIssueProcessor();

                if (mIssueProcessor != null) {
                    mIssueProcessor.addedFileWithRelativePath(relativeFilePath);
                }
            }

            @Override
            public void onExtractionSucceeded(ArchiveExtractor extractor) {
                Log.debug("onExtractionSucceeded");
                if (mArchiveExtractor != extractor) {
                    return;
                }

                Assertions.assertMainThread();

                // The flag is set before checkStartingIssueProcessor so that the extracted-package
                // branch starts the processor, and before allFilesAdded and the readiness check,
                // which both depend on it.
                mPackageExtracted = true;
                checkStartingIssueProcessor();

                if (mIssueProcessor != null) {
                    mIssueProcessor.allFilesAdded();
                }
                checkNotifyingIssueReadyToBeOpened();

                mListener.issueLoadContextFinishedExtracting(IssueLoadContext.this);
            }

            @Override
            public void onExtractionFailed(ArchiveExtractor extractor, Exception error) {
                Log.warn("Extraction failed");
                if (mArchiveExtractor != extractor) {
                    return;
                }

                Assertions.assertMainThread();

                failedWithError(error);

            }
        });
        // Reads mDownloadDestinationFile while the download is still writing it;
        // issueDownloadBytesReceived calls noteBytesAreReadableFromSourceFile as more bytes land.
        mArchiveExtractor.startExtracting(mDownloadDestinationFile, mExtractionDirectory, mPackageDataProcessor);
    }

    /**
     * On success the metadata passes through three hops: mBackgroundExecutor serialises the issue
     * to JSON, mFileSystemExecutor writes the XML and the partial issue JSON, and the main thread
     * updates the flags. Each hop rechecks mCancelled before doing its work.
     */
    private void startMetadataDownload(final String username, final String password) {
        mMetadataDownload = new MetadataDownload(mUrlDownloadQueue, mBackgroundExecutor);
        mMetadataDownload.setListener(new MetadataDownload.Listener() {
            @Override
            public void metadataDownloadDidStart(MetadataDownload download) {
            }

            @Override
            public void metadataDownloadProgressed(MetadataDownload download, long currentBytesRead, long totalBytesExpected) {
            }

            @Override
            public DataProcessor metadataDownloadDataProcessor(MetadataDownload download) {
                // A metadata data processor is requested from the listener only when the metadata
                // needs processing; otherwise the download gets null.
                if (mMetadataNeedsProcessing) {
                    return mListener.issueLoadContextDataProcessor(IssueLoadContext.this, true);
                } else {
                    return null;
                }
            }

            @Override
            public void metadataDownloadDidFailWithError(MetadataDownload download, Exception error) {
                Log.error("Metadata download failed.", error);
                // The reference is nulled before failing so that clearState does not cancel a
                // download that has already ended.
                mMetadataDownload = null;
                failedWithError(error);
            }

            @Override
            public void metadataDownloadDidSucceed(MetadataDownload download, final byte[] metadataXml, final Issue issue) {
                // Check version numbers now.
                if (issue.getMetadataVersion() != mMetadataVersion || issue.getPackageVersion() != mArchiveVersion) {
                    Log.error(
                            "Metadata and/or archive versions don't match:"
                                    + " given " + mMetadataVersion + "/" + mArchiveVersion
                                    + ", got from issue " + issue.getMetadataVersion() + "/" + issue.getPackageVersion()
                    );
                    failedWithError(new Exception("Metadata and/or archive versions don't match"));
                    return;
                }
                // First write the metadata XML and the JSON.
                mBackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled) {
                            return;
                        }
                        // The ID is set before serialising so that the JSON written to disk
                        // carries the issue ID of this context.
                        issue.setID(mIssueID);

                        JSONObject issueJSON;
                        try {
                            issueJSON = issue.jsonRepresentation();
                        } catch (JSONException e) {
                            Log.error("Serializing issue JSON", e);
                            failedWithError(new Exception(e));
                            return;
                        }
                        final String issueJSONString = issueJSON.toString();

                        mFileSystemExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (mCancelled) {
                                    return;
                                }
                                // Write metadata XML.
                                AtomicFile atomicFile = new AtomicFile(mMetadataXMLPath);
                                FileOutputStream out = null;
                                try {
                                    out = atomicFile.startWrite();
                                    out.write(metadataXml);
                                    atomicFile.finishWrite(out);
                                } catch (IOException e) {
                                    // A failed metadata XML write is cleaned up and logged, but
                                    // the load continues.
                                    IOUtils.failSilently(atomicFile, out);
                                    // A failure here doesn't fail the whole load.
                                    Log.error("Error writing metadata XML to path '" + mMetadataXMLPath + "'", e);
                                }

                                // Write issue JSON.
                                AtomicFile atomicFileIssueJSON = new AtomicFile(mPartialIssueJSONPath);
                                try {
                                    out = atomicFileIssueJSON.startWrite();
                                    // String.getBytes() uses the platform default charset, which
                                    // on Android is UTF-8.
                                    out.write(issueJSONString.getBytes());
                                    atomicFileIssueJSON.finishWrite(out);
                                } catch (IOException e) {
                                    Log.error("Error writing partial issue JSON to path '" + mPartialIssueJSONPath + "'", e);
                                    IOUtils.failSilently(atomicFileIssueJSON, out);
                                    // The IssueProcessor is built with mPartialIssueJSONPath, so
                                    // failing to write that file fails the load.
                                    failedWithError(new Exception(e));
                                    return;
                                }
                                // Then update our metadata status and notify our listener.
                                mMainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mCancelled) {
                                            return;
                                        }
                                        mMetadataDownload = null;
                                        mMetadataDownloaded = true;
                                        mMetadataIssue = issue;
                                        // The base path and ads container path point the issue at
                                        // the extraction and ads directories used by this context.
                                        mMetadataIssue.setIssueBasePath(getExtractionDirectory());
                                        mMetadataIssue.setAdsContainerPath(mAdsContainerDir);
                                        mListener.issueLoadContextMetadataDownloaded(IssueLoadContext.this);
                                        // The metadata flag has just become true, so processing
                                        // may now begin, and readiness and download completion are
                                        // rechecked with it.
                                        checkStartingIssueProcessor();
                                        checkNotifyingIssueReadyToBeOpened();
                                        checkNotifyingDownloadComplete();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
        mMetadataDownload.startDownload(mMetadataURL, mMetadataDownloadSize, username, password);
    }

    private void startOrContinueDownload(final boolean continuing, final String username, final String password) {
        // Each helper must have been cleared, which clearState does, or else two downloads could
        // write the same archive; calling this while a load is running throws.
        if (mArchiveExtractor != null || mIssueDownload != null || mIssueProcessor != null || mMetadataDownload != null) {
            throw new IllegalStateException("Internal object exists");
        }

        // Notify that a download began.
        mRuleEngine.downloadBegan(mIssueID);

        mArchiveDownloaded = false;

        // Start metadata download.
        if (!mMetadataDownloaded) {
            // Both public callers clear mMetadataDownloaded first, so the metadata is fetched on
            // every start or resume.
            startMetadataDownload(username, password);
        }

        // Helper class to handle the actual issue download.
        mIssueDownload = new IssueDownload(mUrlDownloadQueue, mFileSystemExecutor);
        // The archive always goes to Archive.tar in the download directory, so a resumed download
        // continues the file an earlier attempt left behind.
        mDownloadDestinationFile = new File(mDownloadDestinationDirectory, "Archive.tar");
        mCancelled = false;

        // Configure and start it.
        mIssueDownload.configure(mArchiveURL, mDownloadDestinationFile, mArchiveDownloadSize, username, password);
        mIssueDownload.setListener(new IssueDownload.Listener() {
            // This is called every time more data comes in, which can be a lot, so be fast.
            public void issueDownloadBytesReceived(final IssueDownload download, long currentBytesRead, long totalBytesExpected) {
                Log.debug("issueDownloadBytesReceived, totalReceived %d, expectedContentLength %d", currentBytesRead, totalBytesExpected);

                // All bytes received and total bytes expected are for the Archive. We need to add bytes for the AdsArchive to get total data rate.
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // A positive expected length from the download is adopted only when no archive
                // size is known yet.
                if (totalBytesExpected > 0 && getExpectedArchiveDownloadSize() <= 0 ) {
                    mArchiveDownloadSize = totalBytesExpected;
                }

                //currentBytesRead = total bytes = amount of bytes in complete folder (i.e. Archive) file
                mArchiveBytesDownloaded = currentBytesRead;
                notifyDownloadProgressed(true);

                // The first received bytes start extraction and processing; later bytes only tell
                // the running extractor that more of the file can be read.
                if (mArchiveExtractor == null) {
                    startExtraction();
                } else {
                    mArchiveExtractor.noteBytesAreReadableFromSourceFile();
                }
            }

            public void issueDownloadDidStart(final IssueDownload download) {
                Assertions.assertMainThread();
                if (mCancelled){
                    return;
                }

                if (continuing) {
                    mListener.issueLoadContextResumedDownload(IssueLoadContext.this);
                } else {
                    mListener.issueLoadContextStartedDownload(IssueLoadContext.this);
                }
            }

            @Override
            public void issueDownloadReceivedResponse(IssueDownload download, boolean didResume, long bytesAlreadyDownloaded) {
                Log.verbose("issue download received response, resumed: %s", didResume, bytesAlreadyDownloaded);

                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // The time is stamped only once, so the 1500 ms minimal-progress window is counted
                // from the first response, not from each resume.
                if (mFirstDownloadResponseTime <= 0) {
                    mFirstDownloadResponseTime = SystemClock.elapsedRealtime();
                }

                // This base feeds the progress baseline in notifyDownloadProgressed.
                mBytesDownloadedBeforeResume = bytesAlreadyDownloaded;
                mListener.issueLoadContextReceivedResponse(IssueLoadContext.this, didResume, bytesAlreadyDownloaded);
            }

            public void issueDownloadDidFailWithError(final IssueDownload download, Exception error) {
                Log.warn("issueDownloadDidFail", error);
                Assertions.assertMainThread();
                if (mCancelled){
                    return;
                }

                // Nulled before failing, so failedWithErrorInternal and clearState do not cancel a
                // download that has already ended.
                mIssueDownload = null;
                failedWithError(error);
            }

            public void issueDownloadDidSucceed(final IssueDownload download) {
                Log.info("Download succeed for URL %s", download.getURL());
                Assertions.assertMainThread();
                if (mCancelled){
                    return;
                }

                mArchiveDownloaded = true;
                mIssueDownload = null;
                // The flag and state change are made before the size check; a size failure then
                // still goes through issueDownloadDidFailWithError and clearState.
                mState = State.PROCESSING;

                final long totalDownloadedLength = download.getTotalDownloadedLength();

                // When both sizes are known they must be equal. Example: 49,999,000 downloaded
                // against 50,000,000 expected fails the load rather than extracting a truncated
                // archive.
                if (totalDownloadedLength > 0 && mArchiveDownloadSize > 0 && totalDownloadedLength != mArchiveDownloadSize ) {
                    // This is a precaution to avoid corrupting issues.
                    String logMsg = "Downloaded archive size doesn't match expected size: " + totalDownloadedLength + " != " + mArchiveDownloadSize + ".";
                    Log.error(logMsg);
                    issueDownloadDidFailWithError(download, new Exception(logMsg));

                    return;
                } else if (totalDownloadedLength <= 0) {
                    String logMsg = "Download archive size <= 0: " + totalDownloadedLength;
                    Log.error(logMsg);
                    issueDownloadDidFailWithError(download, new Exception(logMsg));
                    RichieErrorReporting.INSTANCE.sendErrorReport(logMsg);

                    return;
                }

                // The final length lets the extractor finish reading and calculate progress even
                // if the size was unknown when it started.
                mArchiveExtractor.setSourceFileSize(totalDownloadedLength);
                mArchiveExtractor.noteBytesAreReadableFromSourceFile();

                // Check if we should open the issue.
                checkNotifyingIssueReadyToBeOpened();
                notifyDownloadProgressed(false);
                checkNotifyingDownloadComplete();
                checkDidSucceed();
            }

            @Override
            public void issueDownloadDidProcessExistingFile(IssueDownload download) {
                Assertions.assertMainThread();
                if (mCancelled){
                    return;
                }

                // Once processing has finished, extracting the existing file again is skipped.
                // Otherwise the partial file on disk is extracted first and the download then
                // continues from where it ended.
                if (mState != State.PROCESSED) {
                    startExtraction();
                    mIssueDownload.continueDownload();
                }
            }

            /**
             * Takes the request range's content length as the archive download size if it wasn't known yet, and passes
             * the size to the archive extractor, which can't calculate progress otherwise.
             */
            @Override
            public void issueDownloadReceivedRequiredContentLength(IssueDownload download, long requestRangeContentLength) {
                Log.debug("required content length received: %d", requestRangeContentLength);
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                // -1 means the archive download size wasn't known yet.
                if (mArchiveDownloadSize == -1) {
                    mArchiveDownloadSize = requestRangeContentLength;
                }

                // An extractor that doesn't exist yet picks up the size in startExtraction.
                if (mArchiveDownloadSize > 0 && mArchiveExtractor != null) {
                    mArchiveExtractor.setSourceFileSize(mArchiveDownloadSize);
                }

                mListener.issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext.this, mArchiveDownloadSize);
            }
        });
        // The state is set after the listener is attached. On a resume,
        // startProcessingExistingFile returning true means issueDownloadDidProcessExistingFile
        // will extract the file and continue the download; false continues it straight away.
        mState = State.DOWNLOADING;
        if (!continuing) {
            // Clean start.
            mIssueDownload.startDownload();
        } else if (!mIssueDownload.startProcessingExistingFile()) {
            // Continue from partial archive.
            mIssueDownload.continueDownload();
        }
    }

    /**
     * Creates a new processor that reads the partial issue JSON, the extracted files and the ads
     * directory. It waits for beginProcessing, which checkStartingIssueProcessor calls.
     */
    private void startProcessing() {
        mIssueProcessor = new IssueProcessor(mAdManager, mPartialIssueJSONPath,
                getExtractionDirectory(), mAdsContainerDir, mRuleEngine, mCommonBitmapManagerInfoLoadListener);
        mIssueProcessor.setListener(new IssueProcessor.Listener() {
            public void onIssueProcessorSuccess(IssueProcessor issueProcessor, Issue issue,
                                                byte[] rawJSONData, boolean wasLocallyStored) {
                Log.info("onIssueProcessorSuccess");

                // The processor is nulled only after the listener and the rule engine have been
                // told, and before checkDidSucceed, which requires it to be null.
                mState = State.PROCESSED;
                mIssueProcessed = true;
                mProcessedIssue = issue;
                checkNotifyingIssueReadyToBeOpened();
                mListener.issueLoadContextFinishedProcessing(IssueLoadContext.this, issue, rawJSONData, wasLocallyStored);

                // Notify that a download ended.
                mRuleEngine.downloadDidEnd(mIssueID);

                mIssueProcessor = null;
                checkDidSucceed();
            }
            public void onIssueProcessorFailure(IssueProcessor issueProcessor, Exception error) {
                Log.error("IssueProcessor.Listener onIssueProcessorFailure", error);
                // Attempt to cancel extraction in case it's still running.
                try {
                    mArchiveExtractor.cancel();
                } catch (Throwable cancelError) {
                    Log.warn("error while cancelling ArchiveExtractor", cancelError);
                }
                failedWithError(error);
            }

            @Override
            public void onIssueReadyToBeOpened(IssueProcessor issueProcessor, Issue issue) {
                Log.info("IssueProcessor.Listener onIssueReadyToBeOpened");
                mProcessedIssue = issue;
                checkNotifyingIssueReadyToBeOpened();
            }

            @Override
            public void onIssueProcessorProcessingProgress(IssueProcessor processor, float progress) {
                Log.debug("IssueProcessor.Listener onIssueProcessorProcessingProgress " + ((int)(progress * 100f)) + "%");
                mProcessingProgress = progress;
                notifyProcessingProgressed();
            }

            @Override
            public void onIssueProcessorAdDownloadProgress(IssueProcessor processor, long downloadedBytes, long expectedBytes) {
                // Ad progress shares the combined download report with the archive, so ad bytes
                // count toward the same totals.
                mAdBytesDownloaded = downloadedBytes;
                mAdBytesExpected = expectedBytes;

                notifyDownloadProgressed(true);
            }

            @Override
            public void onIssueProcessorAdDownloadFinish(IssueProcessor processor) {
                Log.info("IssueProcessor.Listener AdDownloadFinish");
                // Setting downloaded equal to expected makes the final report show the ads fully
                // downloaded.
                mAdBytesDownloaded = mAdBytesExpected;

                mAdsDownloaded = true;

                notifyDownloadProgressed(false);
                checkNotifyingDownloadComplete();
                checkNotifyingIssueReadyToBeOpened();
                checkDidSucceed();
            }
        });
    }

    private void notifyProcessingProgressed() {
        mListener.issueLoadContextProgressedProcessing(this, mProcessingProgress);
    }

    /**
     * Sets up mTotalBytesDownloaded and mTotalBytesExpected
     */
    private void updateDownloadBytes() {
        // Only positive sizes are added. Example: 50,000,000 for the archive plus 2,000,000 for
        // ads makes 52,000,000 expected; if neither is known, the total is -1.
        long expected = 0;
        if (mArchiveDownloadSize > 0) {
            expected += mArchiveDownloadSize;
        }

        if (mAdBytesExpected > 0) {
            expected += mAdBytesExpected;
        }
        mTotalBytesExpected = expected > 0 ? expected : -1;

        long stored = 0;
        if (mArchiveBytesDownloaded > 0) {
            stored += mArchiveBytesDownloaded;
        }

        if (mAdBytesDownloaded > 0) {
            stored += mAdBytesDownloaded;
        }
        mTotalBytesDownloaded = stored;
    }

    /// Public API.

    public void cancel() {
        // After success or failure clearState has already returned the state to INITIALIZED, so
        // cancelling then neither clears anything nor notifies the listener.
        if (mState == State.PROCESSED || mState == State.INITIALIZED) {
            return;
        }
        // Set before clearing so that callbacks and posted runnables already in flight see the
        // cancellation and bail out; it stays true until the next start call.
        mCancelled = true;

        // Clear all the stuff.
        clearState();
        mListener.issueLoadContextLoadCancelled(this);
    }

    public void continueDownload(final String username, final String password) {
        // The ads flag is not reset here, so ads already marked downloaded in this object still
        // count.
        Assertions.assertTrue(mState == State.INITIALIZED);

        mCancelled = false;
        mMetadataDownloaded = false;
        mArchiveDownloaded = false;
        mPackageExtracted = false;
        mHasNotifiedOfIssueReadyToBeOpened = false;

        startOrContinueDownload(true, username, password);
    }

    public void continueProcessing() {
        // Assumes the archive and metadata are already on disk. Every download and extraction flag
        // is marked done, so no download or extractor is started.
        Assertions.assertTrue(mState == State.INITIALIZED);

        mCancelled = false;
        mArchiveDownloaded = true;
        mPackageExtracted = true;
        mMetadataDownloaded = true;
        mHasNotifiedOfIssueReadyToBeOpened = false;

        // Set up rule engine.
        mRuleEngine.downloadBegan(mIssueID);

        // Start processing.
        mState = State.PROCESSING;
        startProcessing();
        // allFilesAdded is called before checkStartingIssueProcessor, which sees metadata and
        // extraction done and calls beginProcessing.
        mIssueProcessor.allFilesAdded();
        checkStartingIssueProcessor();
    }

    public void startDownload(final String username, final String password) {
        // Fresh start: every completion flag, including the ads flag, is cleared before the
        // download begins.
        Assertions.assertTrue(mState == State.INITIALIZED);

        mMetadataDownloaded = false;
        mAdsDownloaded = false;
        mArchiveDownloaded = false;
        mCancelled = false;
        mPackageExtracted = false;
        mHasNotifiedOfIssueReadyToBeOpened = false;

        startOrContinueDownload(false, username, password);
    }

    public long getAdBytesDownloaded() {
        return mAdBytesDownloaded;
    }

    /**
     * Returns the size given at construction until a download response fills in an unknown one;
     * callers may see 0 or -1 before then.
     */
    public long getExpectedArchiveDownloadSize() {
        return mArchiveDownloadSize;
    }

    public File getExtractionDirectory() {
        return mExtractionDirectory;
    }

    public String getIssueID() {
        return mIssueID;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public boolean isDownloading() {
        return mState == State.DOWNLOADING;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
