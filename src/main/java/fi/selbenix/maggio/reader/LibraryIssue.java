/*
 * Tracks one issue in the library through download, extraction, processing and preparation for
 * reading, and saves its progress as JSON in state.json under its base path. The start and
 * continue methods check the current LoadState, clone it into an internal copy and hand the work
 * to an IssueLoadContext built by the Factory. Each load event is applied first to the internal
 * copy on the file-system executor, which saves it to disk. It is then copied to the external
 * state on the callback handler, where the LoadDelegate is told. Preparation loads or reuses the
 * Issue, builds its view model and notifies every pending PreparationListener, after which an
 * intent for the reading activity can be built. Each step checks that its context is still current
 * and the object has not been invalidated, so late events are dropped.
 */
package fi.selbenix.maggio.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.urldownload.SpeedTracker;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.reader.loading.CommonBitmapManagerInfoLoadListener;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.loading.IssueLoadContext;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.SlotAdProcessor;
import fi.selbenix.maggio.reader.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps two LoadState objects. mExternalState is read by callers and changed by the public methods
 * and by code posted to mCallbackHandler. mInternalState is changed on the file-system executor
 * during a load and is what saveState writes.
 */
@SuppressWarnings("unused")
public class LibraryIssue {

    /**
     * Name of an empty marker file created in the base path once the archive download completes;
     * if it cannot be created the error is only logged and the load goes on.
     */
    public static final String IS_READY_FOR_PREPARATION_FILE_NAME = "readyToBePreparedForPresentation";

    /**
     * Mutable progress record for one load. It holds only primitives and an enum, so clone yields
     * a copy that the executor can change without touching the caller's instance.
     */
    public static class LoadState {

        /**
         * isLoading treats every value except INITIALIZED and INVALID as an active load;
         * updateStateAfterEvent picks between DOWNLOADING, PROCESSING and PROCESSED from the done
         * flags.
         */
        public enum State {
            INVALID,
            INITIALIZED,
            DOWNLOADING,
            PROCESSING,
            PROCESSED
        }

        private boolean mAreMandatoryPagesProcessed;
        /**
         * Archive size in bytes. startDownload sets -1 for unknown, and the first positive size
         * reported by the load context fills it in.
         */
        private long mArchiveDownloadSize;
        private int mArchiveVersion;
        /**
         * Byte count already on disk when a resumed download's response arrived, as reported by
         * the load context.
         */
        private long mBytesDownloadedBeforeResume;
        /**
         * Value from SpeedTracker.getCurrentSpeed, or -1 when no speed has been measured yet in
         * this load.
         */
        private float mCurrentDownloadSpeed;
        /**
         * Total bytes expected for the download. A value that is not positive means unknown, and
         * any positive progress report overwrites it.
         */
        private long mExpectedTotalBytes;
        private long mMetadataDownloadSize;
        private int mMetadataVersion;
        private float mProcessingProgress;
        private State mState;
        private long mTotalBytesDownloaded;
        private boolean mHasDownloadBegun;
        private boolean mIsDoneDownloading;
        private boolean mIsDoneExtracting;
        private boolean mIsDoneProcessing;

        /**
         * Set when processing finished but left ad pages unprocessed; isProcessingContinuable
         * counts this as unfinished processing.
         */
        private boolean mHasUnprocessedAdPages;

        /**
         * Builds a new instance and copies all sixteen fields by value instead of using
         * Object.clone, so the copy never shares state with the source.
         */
        @Override
        public Object clone() {
            LoadState loadState = new LoadState();

            loadState.mState = mState;
            loadState.mMetadataVersion = mMetadataVersion;
            loadState.mArchiveVersion = mArchiveVersion;
            loadState.mIsDoneDownloading = mIsDoneDownloading;
            loadState.mIsDoneExtracting = mIsDoneExtracting;
            loadState.mIsDoneProcessing = mIsDoneProcessing;
            loadState.mProcessingProgress = mProcessingProgress;
            loadState.mHasDownloadBegun = mHasDownloadBegun;
            loadState.mBytesDownloadedBeforeResume = mBytesDownloadedBeforeResume;
            loadState.mTotalBytesDownloaded = mTotalBytesDownloaded;
            loadState.mExpectedTotalBytes = mExpectedTotalBytes;
            loadState.mArchiveDownloadSize = mArchiveDownloadSize;
            loadState.mMetadataDownloadSize = mMetadataDownloadSize;
            loadState.mAreMandatoryPagesProcessed = mAreMandatoryPagesProcessed;
            loadState.mHasUnprocessedAdPages = mHasUnprocessedAdPages;
            loadState.mCurrentDownloadSpeed = mCurrentDownloadSpeed;

            return loadState;
        }

        @Override
        public String toString() {
            return "LoadState{" +
                    "mState=" + mState +
                    ", mMetadataVersion=" + mMetadataVersion +
                    ", mArchiveVersion=" + mArchiveVersion +
                    ", mIsDoneDownloading=" + mIsDoneDownloading +
                    ", mIsDoneExtracting=" + mIsDoneExtracting +
                    ", mIsDoneProcessing=" + mIsDoneProcessing +
                    ", mProcessingProgress=" + mProcessingProgress +
                    ", mHasDownloadBegun=" + mHasDownloadBegun +
                    ", mBytesDownloadedBeforeResume=" + mBytesDownloadedBeforeResume +
                    ", mTotalBytesDownloaded=" + mTotalBytesDownloaded +
                    ", mExpectedTotalBytes=" + mExpectedTotalBytes +
                    ", mArchiveDownloadSize=" + mArchiveDownloadSize +
                    ", mMetadataDownloadSize=" + mMetadataDownloadSize +
                    ", mAreMandatoryPagesProcessed=" + mAreMandatoryPagesProcessed +
                    ", mHasUnprocessedAdPages=" + mHasUnprocessedAdPages +
                    ", mCurrentDownloadSpeed=" + mCurrentDownloadSpeed +
                    '}';
        }

        public boolean areMandatoryPagesProcessed() {
            return mAreMandatoryPagesProcessed;
        }

        public long getArchiveDownloadSize() {
            return mArchiveDownloadSize;
        }

        public int getArchiveVersion() {
            return mArchiveVersion;
        }

        public long getBytesDownloadedBeforeResume() {
            return mBytesDownloadedBeforeResume;
        }

        public float getCurrentDownloadSpeed() {
            return mCurrentDownloadSpeed;
        }

        public long getExpectedTotalBytes() {
            return mExpectedTotalBytes;
        }

        public long getMetadataDownloadSize() {
            return mMetadataDownloadSize;
        }

        public int getMetadataVersion() {
            return mMetadataVersion;
        }

        public float getProcessingProgress() {
            return mProcessingProgress;
        }

        public State getState() {
            return mState;
        }

        public long getTotalBytesDownloaded() {
            return mTotalBytesDownloaded;
        }

        public boolean hasDownloadBegun() {
            return mHasDownloadBegun;
        }

        public boolean hasUnprocessedAdPages() {
            return mHasUnprocessedAdPages;
        }

        public boolean isDoneDownloading() {
            return mIsDoneDownloading;
        }

        public boolean isDoneExtracting() {
            return mIsDoneExtracting;
        }

        public boolean isDoneProcessing() {
            return mIsDoneProcessing;
        }

        public void setArchiveDownloadSize(long archiveDownloadSize) {
            mArchiveDownloadSize = archiveDownloadSize;
        }

        public void setArchiveVersion(int archiveVersion) {
            mArchiveVersion = archiveVersion;
        }

        public void setBytesDownloadedBeforeResume(long bytesDownloadedBeforeResume) {
            mBytesDownloadedBeforeResume = bytesDownloadedBeforeResume;
        }

        public void setCurrentDownloadSpeed(float currentDownloadSpeed) {
            mCurrentDownloadSpeed = currentDownloadSpeed;
        }

        public void setDoneDownloading(boolean doneDownloading) {
            mIsDoneDownloading = doneDownloading;
        }

        public void setDoneExtracting(boolean doneExtracting) {
            mIsDoneExtracting = doneExtracting;
        }

        public void setDoneProcessing(boolean doneProcessing) {
            mIsDoneProcessing = doneProcessing;
        }

        public void setExpectedTotalBytes(long expectedTotalBytes) {
            mExpectedTotalBytes = expectedTotalBytes;
        }

        public void setHasDownloadBegun(boolean hasDownloadBegun) {
            mHasDownloadBegun = hasDownloadBegun;
        }

        public void setHasUnprocessedAdPages(boolean hasUnprocessedAdPages) {
            mHasUnprocessedAdPages = hasUnprocessedAdPages;
        }

        public void setMandatoryPagesProcessed(boolean mandatoryPagesProcessed) {
            mAreMandatoryPagesProcessed = mandatoryPagesProcessed;
        }

        public void setMetadataDownloadSize(long metadataDownloadSize) {
            mMetadataDownloadSize = metadataDownloadSize;
        }

        public void setMetadataVersion(int metadataVersion) {
            mMetadataVersion = metadataVersion;
        }

        public void setProcessingProgress(float processingProgress) {
            mProcessingProgress = processingProgress;
        }

        public void setState(State newState) {
            mState = newState;
        }

        public void setTotalBytesDownloaded(long totalBytesDownloaded) {
            mTotalBytesDownloaded = totalBytesDownloaded;
        }

    }

    /**
     * Load events are delivered on mCallbackHandler, and each is skipped once the LibraryIssue is
     * invalidated. dataProcessorForLibraryIssue is asked directly by the load context and may get
     * null back when the context is stale or no delegate is set.
     */
    public interface LoadDelegate {
        void libraryIssueDownloadCompleted(LibraryIssue libraryIssue);

        void libraryIssueDownloadProgressed(LibraryIssue libraryIssue, long totalBytesDownloaded, long expectedTotalBytes);

        void libraryIssueFinishedProcessing(LibraryIssue libraryIssue);

        void libraryIssueLoadCancelled(LibraryIssue libraryIssue);

        void libraryIssueLoadFailed(LibraryIssue libraryIssue, Exception error);

        void libraryIssueLoadSucceeded(LibraryIssue libraryIssue);

        void libraryIssueReadyForPresentationPreparation(LibraryIssue libraryIssue);

        void libraryIssueReceivedRequiredArchiveDownloadSize(LibraryIssue libraryIssue, long requiredDownloadSize);

        void libraryIssueReceivedResponse(LibraryIssue libraryIssue, boolean isResuming, long totalBytesDownloadedBeforeResume);

        void libraryIssueResumedDownload(LibraryIssue libraryIssue);

        void libraryIssueStartedDownload(LibraryIssue libraryIssue);

        DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean dataNeedsProcessing);
    }

    /**
     * Each listener waiting in a preparation round gets at most one of these calls: success when
     * an Issue is held, failure otherwise. cancel drops the waiting set without calling either.
     */
    public interface PreparationListener {
        void onLibraryIssuePrepared(LibraryIssue libraryIssue);

        void onLibraryIssuePreparationFailed(LibraryIssue libraryIssue, Exception reason);
    }

    /**
     * May be null; ad checks, slot ad processing input and container deletion then have no manager
     * to use.
     */
    private AdManager mAdManager;
    File mBasePath;
    CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;
    /**
     * When true, onPreparationEnded skips slot ad processing even if the issue names an ad slot.
     */
    private boolean mDisablePreplacedAds;
    private boolean mEnableCrosswords;
    /**
     * Stays -1 until setCustomMaximumZoomFactor stores a clamped value; only positive values are
     * passed on to the Issue.
     */
    private float mCustomMaximumZoomFactor;
    Executor mFileSystemExecutor;
    /**
     * Built in onPreparationEnded from mIssue. intentForReadingActivity and
     * isPreparedForPresentation both need it.
     */
    private IssueViewModel mIssueViewModel;
    private String mIssueID;

    private Factory mFactory;

    /**
     * Volatile because executor tasks read it off the callback thread. Once true it stays true and
     * turns public calls and posts into no-ops.
     */
    volatile boolean mInvalidated;
    LoadDelegate mLoadDelegate;
    /**
     * State seen by callers; invalidate sets it to null, after which getLoadState returns null.
     */
    LoadState mExternalState;
    /**
     * Executor-side copy cloned from mExternalState when a load starts. It is null before the
     * first load and after cleanup, cancel or invalidate.
     */
    LoadState mInternalState;

    Issue mIssue;
    /**
     * Handler that load and preparation results are posted to. The start and continue methods set
     * it each time; preparation sets it only if it is unset.
     */
    Handler mCallbackHandler;
    /**
     * The load in progress. Each listener event compares the context that reported it with this
     * field, so events from a cancelled or finished context are ignored.
     */
    IssueLoadContext mLoadContext;

    private URL mArchiveURL;
    private URL mMetadataURL;
    private String mVariantName;
    /**
     * Passed to the factory for both archive and metadata, and saved in the state file.
     */
    private boolean mDataNeedsProcessing;

    /**
     * Set whenever onPreparationEnded runs for a pending round, even on failure; cancel clears it.
     */
    private boolean mIsPreparedForPresentation;
    /**
     * Listeners waiting for preparation. A non-null set means a preparation round is in progress.
     */
    Set<PreparationListener> mPendingPreparationListeners;

    /**
     * Rejects a null ID, path, factory or executor; the ad manager and bitmap listener may be
     * null. The object starts INITIALIZED with speed -1 and no custom zoom; URLs and versions come
     * later from startDownload or loadMetadata.
     */
    public LibraryIssue(String issueID, File basePath, AdManager adManager, Factory factory, Executor fileSystemExecutor,
                        CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener, boolean disablePreplacedAds, boolean enableCrosswords) {
        if (issueID == null) {
            throw new IllegalArgumentException("issueID must not be null");
        }
        if (basePath == null) {
            throw new IllegalArgumentException("basePath must not be null");
        }
        if (factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        }
        if (fileSystemExecutor == null) {
            throw new IllegalArgumentException("fileSystemExecutor must not be null");
        }

        mIssueID = issueID;
        mAdManager = adManager;
        mFactory = factory;
        mBasePath = basePath;
        mFileSystemExecutor = fileSystemExecutor;
        mExternalState = new LoadState();
        mExternalState.setState(LoadState.State.INITIALIZED);
        mExternalState.setCurrentDownloadSpeed(-1.f);
        mCustomMaximumZoomFactor = -1.0f;
        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
        mDisablePreplacedAds = disablePreplacedAds;
        mEnableCrosswords = enableCrosswords;
    }

    /**
     * Deletes the raw download directory once the archive is both downloaded and extracted. The
     * download-complete and extraction-finished handlers both call it, so whichever runs second
     * removes the directory.
     */
    void checkForDeletingDownloadedArchiveFromState(LoadState state) {
        if (state.isDoneDownloading() && state.isDoneExtracting()) {
            Log.info("Deleting download path '" + getDownloadPath() + "'.");
            Helpers.deleteDirectory(getDownloadPath());
        }
    }

    /**
     * Runs on the callback handler after startPreparingIssue. If the issue needs ads not yet in
     * the ads container and is already PROCESSED, the state is reset to INITIALIZED, which
     * continueProcessing requires, and processing runs again. The pending listeners stay set, so
     * issueLoadContextIssueReadyToBeOpened ends preparation later; otherwise preparation ends now
     * with the loaded issue or the error.
     */
    private void continuePreparation(Issue loadedIssue, final Issue existingIssue, Exception error) {
        boolean isThereNewAds = isAnyAdMissing(loadedIssue);
        boolean isIssueProcessed = mExternalState.getState() == LoadState.State.PROCESSED;

        if (isThereNewAds && isIssueProcessed) {
            mExternalState.setState(LoadState.State.INITIALIZED);
            continueProcessing();
        } else {
            onPreparationEnded(loadedIssue, error, existingIssue != null);
        }
    }

    /**
     * Directory shared by the load context, the ad checks and willBeDeleted: base path plus ads.
     */
    private File getAdsContainerPath() {
        return new File(mBasePath, "ads");
    }

    /**
     * Builds the IssueLoadContext from the current URLs, sizes and versions and attaches the
     * listener below. File names embed versions: metadata version 4 gives metadata-4.xml and
     * partial_issue-4.json. The extraction directory passed is null when the archive version is
     * not positive.
     */
    private boolean createLoadContext() {
        if (mIssueID == null) {
            throw new IllegalStateException("IssueID must be set");
        }
        if (mBasePath == null) {
            throw new IllegalStateException("BasePath must be set");
        }

        mLoadContext = mFactory.createIssueLoadContext(mIssueID,
                mArchiveURL,
                mExternalState.getArchiveDownloadSize(),
                getLoadState().getArchiveVersion(),
                mDataNeedsProcessing,
                mMetadataURL,
                mExternalState.getMetadataDownloadSize(),
                getLoadState().getMetadataVersion(),
                mDataNeedsProcessing,
                new File(mBasePath, "metadata-" + mExternalState.getMetadataVersion() + ".xml"),
                new File(mBasePath, "partial_issue-" + mExternalState.getMetadataVersion() + ".json"),
                getDownloadPath(),
                getExtractionDirectory(),
                getAdsContainerPath(),
                mCommonBitmapManagerInfoLoadListener);
        // A null context from the factory makes the caller report a load failure through
        // postLoadFailed.
        if (mLoadContext == null) {
            return false;
        }

        // Events update the internal state on the file system executor first,
        // then mirror the change to the external state on the callback handler.
        mLoadContext.setListener(new IssueLoadContext.Listener() {
            // Created on the first response or the first positive progress report; cleanupDownload
            // clears it, so speed measurement starts again in each load.
            private SpeedTracker mSpeedTracker;

            // Ends the current load on the callback thread. Clearing mLoadContext makes every
            // later event from it fail the identity check, and progress fields go back to idle,
            // with expected bytes at -1. Done flags, versions and sizes are kept.
            void cleanupDownload() {
                Assertions.assertMainThread();
                mLoadContext = null;
                mExternalState.setHasDownloadBegun(false);
                mExternalState.setBytesDownloadedBeforeResume(0);
                mExternalState.setTotalBytesDownloaded(0);
                mExternalState.setExpectedTotalBytes(-1);
                mExternalState.setProcessingProgress(0);
                mInternalState = null;
                mSpeedTracker = null;
            }

            // Shared by the start and resume events. It marks the download begun on both states,
            // then chooses the delegate call from isResumed. The context and invalidation checks
            // are repeated on each hop because cancel or invalidate may run between them.
            private void issueLoadContextStartedOrResumedDownload(final IssueLoadContext context, final Boolean isResumed) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != context || mInvalidated) {
                            return;
                        }
                        mInternalState.setHasDownloadBegun(true);
                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != context || mInvalidated) {
                                    return;
                                }
                                mExternalState.setHasDownloadBegun(true);
                                if (isResumed) {
                                    postResumedDownload();
                                } else {
                                    postStartedDownload();
                                }
                            }
                        });
                    }
                });
            }

            // Answered on the calling thread without a hop. A stale context or a missing delegate
            // gets null.
            @Override
            public DataProcessor issueLoadContextDataProcessor(IssueLoadContext context, boolean dataNeedsProcessing) {
                if (mLoadContext != context || mInvalidated) {
                    return null;
                } else if (mLoadDelegate != null) {
                    return mLoadDelegate.dataProcessorForLibraryIssue(LibraryIssue.this, dataNeedsProcessing);
                } else {
                    return null;
                }
            }

            // Marks the download done and saves it, deletes the raw archive if extraction had
            // already finished, and creates the marker file. Only then does the callback side
            // update the external flags and tell the delegate.
            @Override
            public void issueLoadContextDownloadComplete(final IssueLoadContext context) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != context || mInvalidated) {
                            return;
                        }
                        mInternalState.setDoneDownloading(true);
                        saveState();
                        checkForDeletingDownloadedArchiveFromState(mInternalState);
                        // Created only when absent; a failure is logged and the load continues.
                        File readyToBePreparedForPresentationFile = new File(mBasePath, LibraryIssue.IS_READY_FOR_PREPARATION_FILE_NAME);
                        try {
                            if (!readyToBePreparedForPresentationFile.exists()) {
                                if (!readyToBePreparedForPresentationFile.createNewFile()) {
                                    Log.error("Unable to create readyToBePreparedForPresentation file");
                                }
                            }
                        } catch (IOException e) {
                            Log.error("Error creating readyToBePreparedForPresentation file:" + e);
                        }
                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != context || mInvalidated) {
                                    return;
                                }
                                mExternalState.setDoneDownloading(true);
                                // With the download done and processing not yet done, this yields
                                // PROCESSING; see updateStateAfterEvent.
                                updateStateAfterEvent(mExternalState);
                                postDownloadCompleted();
                            }
                        });
                    }
                });
            }

            // Follows the same two-hop pattern as download completion but has no delegate call;
            // the external state is only recomputed.
            @Override
            public void issueLoadContextFinishedExtracting(final IssueLoadContext context) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != context || mInvalidated) {
                            return;
                        }
                        mInternalState.setDoneExtracting(true);
                        saveState();
                        checkForDeletingDownloadedArchiveFromState(mInternalState);
                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != context || mInvalidated) {
                                    return;
                                }
                                mExternalState.setDoneExtracting(true);
                                updateStateAfterEvent(mExternalState);
                            }
                        });
                    }
                });
            }

            // The issue JSON is written before any flag is set or saved, so the state file never
            // marks processing as done without that JSON. If the write fails, the flags stay
            // unchanged and the error goes through issueLoadContextLoadFailed on the callback
            // thread, which also ends any pending preparation.
            @Override
            public void issueLoadContextFinishedProcessing(final IssueLoadContext context, final Issue createdIssue, final byte[] issueJSON, final boolean hasUnprocessedAdPages) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != context || mInvalidated) {
                            return;
                        }
                        // AtomicFile writes to a separate file and swaps it in on finishWrite, so
                        // a crash mid-write leaves the earlier issue JSON intact.
                        final AtomicFile atomicFile = new AtomicFile(getIssueJSONFile());
                        FileOutputStream stream = null;
                        try {
                            stream = atomicFile.startWrite();
                            stream.write(issueJSON);
                            atomicFile.finishWrite(stream);
                            mInternalState.setMandatoryPagesProcessed(true);
                            mInternalState.setHasUnprocessedAdPages(hasUnprocessedAdPages);
                            mInternalState.setDoneProcessing(true);
                            saveState();
                            mCallbackHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mLoadContext != context || mInvalidated) {
                                        return;
                                    }
                                    mExternalState.setMandatoryPagesProcessed(true);
                                    mExternalState.setHasUnprocessedAdPages(hasUnprocessedAdPages);
                                    mExternalState.setDoneProcessing(true);
                                    // An Issue instance different from the one adopted when the
                                    // issue became ready to open is treated as a programming error
                                    // and thrown on the callback thread.
                                    if (mIssue != null && mIssue != createdIssue) {
                                        throw new IllegalStateException("Issue instances don't match");
                                    }
                                    updateStateAfterEvent(mExternalState);
                                    postProcessingCompleted();
                                }
                            });
                        } catch (IOException e) {
                            Log.error("Failed saving issue.json to disk", e);
                            IOUtils.failSilently(atomicFile, stream);
                            atomicFile.failWrite(stream);
                            final Exception error = new Exception(e);
                            mCallbackHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    issueLoadContextLoadFailed(context, error);
                                }
                            });
                        }
                    }
                });
            }

            // Marks the mandatory pages done and adopts createdIssue as mIssue.
            @Override
            public void issueLoadContextIssueReadyToBeOpened(final IssueLoadContext context, final Issue createdIssue) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != context || mInvalidated) {
                            return;
                        }
                        mInternalState.setMandatoryPagesProcessed(true);
                        saveState();
                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != context || mInvalidated) {
                                    return;
                                }
                                mExternalState.setMandatoryPagesProcessed(true);
                                mIssue = createdIssue;
                                if (mIssue.isNativeRenderVariant() && mCommonBitmapManagerInfoLoadListener != null) {
                                    mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(mIssue);
                                }
                                // A waiting preparation, for example one restarted by
                                // continuePreparation, is finished here with this issue; otherwise
                                // the delegate is told the issue can now be prepared.
                                if (mPendingPreparationListeners != null) {
                                    onPreparationEnded(mIssue, null, true);
                                } else {
                                    postIssueReadyForPreparation();
                                }
                            }
                        });
                    }
                });
            }

            // Runs without an executor hop; cancel resets state itself, and once it has cleared
            // mLoadContext a late cancellation event is dropped.
            @Override
            public void issueLoadContextLoadCancelled(IssueLoadContext context) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                postLoadCancelled();
            }

            // Runs on the calling thread without an executor hop. After cleanup the state is
            // INITIALIZED again, so a new start or continue passes validation. Pending preparation
            // listeners get a failure if no Issue is held, or a success with the Issue already
            // held; then the delegate hears the error.
            @Override
            public void issueLoadContextLoadFailed(IssueLoadContext context, final Exception error) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                cleanupDownload();
                mExternalState.setState(LoadState.State.INITIALIZED);
                onPreparationEnded(null, error, false);
                postLoadFailed(error);
            }

            // After saving, the external state becomes PROCESSED and cleanupDownload detaches the
            // context, so any event from it that arrives later is ignored.
            @Override
            public void issueLoadContextLoadSucceeded(final IssueLoadContext context) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != context || mInvalidated) {
                            return;
                        }
                        mInternalState.setMandatoryPagesProcessed(true);
                        saveState();
                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != context || mInvalidated) {
                                    return;
                                }
                                mExternalState.setMandatoryPagesProcessed(true);
                                mExternalState.setState(LoadState.State.PROCESSED);
                                mSpeedTracker = null;
                                cleanupDownload();
                                postLoadSucceeded();
                            }
                        });
                    }
                });
            }

            // Reports download progress to the delegate and updates the speed shown in the
            // external state.
            @Override
            public void issueLoadContextProgressedDownload(final IssueLoadContext context, final long totalBytesDownloaded, final long expectedTotalBytes) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != context || mInvalidated) {
                            return;
                        }
                        // The expected size is saved only when a positive value differs from the
                        // stored one, so the state file is not rewritten on every progress tick.
                        if (expectedTotalBytes > 0 && expectedTotalBytes != mInternalState.getExpectedTotalBytes()) {
                            mInternalState.setExpectedTotalBytes(expectedTotalBytes);
                            saveState();
                        }
                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != context || mInvalidated) {
                                    return;
                                }

                                if (totalBytesDownloaded > 0) {
                                    if (mSpeedTracker == null) {
                                        mSpeedTracker = new SpeedTracker();
                                    }
                                    mSpeedTracker.addCurrentByteCount(totalBytesDownloaded);
                                }
                                // Speed stays -1 while no tracker exists: a first report of 0
                                // bytes with no earlier response gives -1. An expected total that
                                // is not positive leaves the stored value as it was.
                                float currentDownloadSpeed = mSpeedTracker != null ? (float) mSpeedTracker.getCurrentSpeed() : -1.f;
                                mExternalState.setCurrentDownloadSpeed(currentDownloadSpeed);
                                mExternalState.setTotalBytesDownloaded(totalBytesDownloaded);
                                if (expectedTotalBytes > 0) {
                                    mExternalState.setExpectedTotalBytes(expectedTotalBytes);
                                }
                                postDownloadProgressed(totalBytesDownloaded, expectedTotalBytes);
                            }
                        });
                    }
                });
            }

            // Progress is kept in both states but never saved, since the state JSON has no field
            // for it.
            @Override
            public void issueLoadContextProgressedProcessing(final IssueLoadContext context, final float processingProgress) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != context || mInvalidated) {
                            return;
                        }
                        mInternalState.setProcessingProgress(processingProgress);
                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != context || mInvalidated) {
                                    return;
                                }
                                mExternalState.setProcessingProgress(processingProgress);
                            }
                        });
                    }
                });
            }

            // Fills the archive size and expected total only while they are still unknown (not
            // positive), on both states. After startDownload set -1, a report of 5000000 sets both
            // to 5000000; a later report of another size changes neither.
            @Override
            public void issueLoadContextReceivedRequiredArchiveDownloadSize(final IssueLoadContext context, final long size) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != context || mInvalidated) {
                            return;
                        }
                        if (mInternalState.getArchiveDownloadSize() <= 0) {
                            mInternalState.setArchiveDownloadSize(size);
                        }
                        if (mInternalState.getExpectedTotalBytes() <= 0) {
                            mInternalState.setExpectedTotalBytes(mInternalState.getArchiveDownloadSize());
                        }
                        saveState();
                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != context || mInvalidated) {
                                    return;
                                }
                                if (mExternalState.getArchiveDownloadSize() <= 0) {
                                    mExternalState.setArchiveDownloadSize(size);
                                }
                                if (mExternalState.getExpectedTotalBytes() <= 0) {
                                    mExternalState.setExpectedTotalBytes(mExternalState.getArchiveDownloadSize());
                                }
                                postDownloadReceivedRequiredArchieDownloadSize(size);
                            }
                        });
                    }
                });
            }

            // Runs on the calling thread without an executor hop and changes only the external
            // state. Starting the tracker here means speed is measured from the response onward.
            @Override
            public void issueLoadContextReceivedResponse(IssueLoadContext context, boolean isResuming, long totalBytesDownloadedBeforeResume) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                if (mSpeedTracker == null) {
                    mSpeedTracker = new SpeedTracker();
                }
                mExternalState.setBytesDownloadedBeforeResume(totalBytesDownloadedBeforeResume);
                postDownloadReceivedResponse(isResuming, totalBytesDownloadedBeforeResume);
            }

            @Override
            public void issueLoadContextMetadataDownloaded(IssueLoadContext context) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
            }

            @Override
            public void issueLoadContextResumedDownload(IssueLoadContext context) {
                issueLoadContextStartedOrResumedDownload(context, true);
            }

            @Override
            public void issueLoadContextStartedDownload(IssueLoadContext context) {
                issueLoadContextStartedOrResumedDownload(context, false);
            }
        });

        return true;
    }

    /**
     * Raw archive location, removed by checkForDeletingDownloadedArchiveFromState once download
     * and extraction are both done.
     */
    private File getDownloadPath() {
        return new File(mBasePath, "download");
    }

    /**
     * Null when the archive version is not positive, which isReadyToBePreparedForPresentation
     * reads as not openable; archive version 7 gives contents-7.
     */
    private File getExtractionDirectory() {
        if (mBasePath == null || mExternalState.getArchiveVersion() <= 0) {
            return null;
        }

        return new File(mBasePath, "contents-" + mExternalState.getArchiveVersion());
    }

    /**
     * Named after the external metadata version, so version 3 gives issue-3.json; loadMetadata,
     * preparation and the processing handler all read or write this file.
     */
    File getIssueJSONFile() {
        return new File(mBasePath, "issue-" + mExternalState.getMetadataVersion() + ".json");
    }

    /**
     * Returns true at the first ad identifier the manager has not loaded into the ads container.
     * With no issue, no ad manager or no identifiers it returns false.
     */
    private boolean isAnyAdMissing(Issue issue) {
        if (issue != null && mAdManager != null) {
            ArrayList<String> adIdentifiers = issue.getAdIdentifiers();
            File adsContainerPath = getAdsContainerPath();

            for (String adIdentifier : adIdentifiers) {
                if (!mAdManager.hasLoadedAd(adIdentifier, adsContainerPath)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Restores URLs, variant and the per-load fields into mExternalState from the state file's
     * JSON. It throws on a different file format version, a missing key (JSONException), a
     * malformed URL, or versions below the Issue minimums. The state enum is not stored;
     * loadMetadata derives it from the flags.
     */
    private void loadState(JSONObject stateJSON) throws JSONException, MalformedURLException {
        int issueFileFormatVersion = stateJSON.getInt("issueFileFormatVersion");
        if (issueFileFormatVersion != Issue.CURRENT_FILE_FORMAT_VERSION) {
            throw new IllegalArgumentException("Wrong issue file format version");
        }
        mIssueID = stateJSON.getString("issueID");
        mArchiveURL = new URL(stateJSON.getString("archiveURL"));
        mMetadataURL = new URL(stateJSON.getString("metadataURL"));
        mVariantName = stateJSON.getString("variantName");
        mDataNeedsProcessing = stateJSON.getBoolean("dataNeedsProcessing");

        mExternalState.setMetadataVersion(stateJSON.getInt("metadataVersion"));
        mExternalState.setArchiveVersion(stateJSON.getInt("archiveVersion"));
        mExternalState.setMetadataDownloadSize(stateJSON.getLong("metadataDownloadSize"));
        mExternalState.setArchiveDownloadSize(stateJSON.getLong("archiveDownloadSize"));
        mExternalState.setDoneDownloading(stateJSON.getBoolean("isDoneDownloading"));
        mExternalState.setDoneExtracting(stateJSON.getBoolean("isDoneExtracting"));
        mExternalState.setDoneProcessing(stateJSON.getBoolean("isDoneProcessing"));
        mExternalState.setExpectedTotalBytes(stateJSON.getInt("expectedTotalBytes"));
        mExternalState.setHasUnprocessedAdPages(stateJSON.getBoolean("hasUnprocessedAdPages"));

        if (mIssueID == null ||
                mVariantName == null ||
                mExternalState.getMetadataVersion() < Issue.METADATA_VERSION_MINIMUM ||
                mExternalState.getArchiveVersion() < Issue.ARCHIVE_VERSION_MINIMUM) {
            Log.error("Invalid state JSON '" + stateJSON + "'.");
            throw new IllegalArgumentException("Invalid state JSON is missing/has invalid params");
        }
    }

    /**
     * Finishes a preparation round on the callback thread and does nothing when no listeners are
     * waiting. If both mIssue and loadedIssue exist, mIssue is used; if neither exists, the
     * listeners get the error.
     */
    void onPreparationEnded(Issue loadedIssue, Exception error, boolean warnIfIssueCleared) {
        Assertions.assertMainThread();

        if (mPendingPreparationListeners == null) {
            return;
        }

        // Set even when the round fails. isPreparedForPresentation also requires an Issue and a
        // view model, so a failed round still reports false.
        mIsPreparedForPresentation = true;

        if (mIssue == null) {
            if (warnIfIssueCleared) {
                Log.warn("Issue was cleared behind our back.");
            }
            mIssue = loadedIssue;
        } else if (mIssue != loadedIssue) {
            Log.warn("Issue changed behind our back.");
        }

        // With an issue, a new IssueViewModel replaces any earlier one before the listeners are
        // notified.
        if (mIssue == null) {
            postLibraryIssuePrepared(error);
        } else {
            if (mIssue.isNativeRenderVariant() && mCommonBitmapManagerInfoLoadListener != null) {
                mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(mIssue);
            }
            mIssueViewModel = new IssueViewModel(mIssue);
            // When the issue names an ad slot and preplaced ads are allowed, listeners are
            // notified only after SlotAdProcessor calls back.
            if (mIssue.getAdSlotName() != null && !mDisablePreplacedAds) {
                SlotAdProcessor.processAdSlot(mAdManager, mIssueViewModel, () -> {
                    postLibraryIssuePrepared(error);
                });
            } else {
                postLibraryIssuePrepared(error);
            }
        }
    }

    /**
     * Like every post method below, this is dropped after invalidate and does nothing without a
     * delegate.
     */
    void postDownloadCompleted() {
        if (mInvalidated) {
            return;
        }
        Log.info("Download complete.");
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueDownloadCompleted(this);
        }
    }

    void postDownloadProgressed(long totalBytesDownloaded, long expectedTotalBytes) {
        if (mInvalidated) {
            return;
        }
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueDownloadProgressed(this, totalBytesDownloaded, expectedTotalBytes);
        }
    }

    void postDownloadReceivedRequiredArchieDownloadSize(long size) {
        if (mInvalidated) {
            return;
        }
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueReceivedRequiredArchiveDownloadSize(this, size);
        }
    }

    void postDownloadReceivedResponse(boolean isResuming, long totalBytesDownloadedBeforeResume) {
        if (mInvalidated) {
            return;
        }
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueReceivedResponse(this, isResuming, totalBytesDownloadedBeforeResume);
        }
    }

    /**
     * A failed readiness check is logged, but the delegate is still notified.
     */
    void postIssueReadyForPreparation() {
        if (mInvalidated) {
            return;
        }
        if (!isReadyToBePreparedForPresentation()) {
            Log.error("Posting libraryIssueReadyForPresentationPreparation when not actually ready.");
        }
        Log.info("Issue ready for presentation.");
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueReadyForPresentationPreparation(this);
        }
    }

    /**
     * Detaches the pending set before iterating, so a listener that calls
     * startPreparingForPresentation from its callback starts a new round instead of changing the
     * set being iterated. Each listener gets success if mIssue is held, otherwise failure with
     * error, which may be null.
     */
    private void postLibraryIssuePrepared(Exception error) {
        Set<PreparationListener> pendingPreparationListeners = mPendingPreparationListeners;
        mPendingPreparationListeners = null;
        if (pendingPreparationListeners != null) {
            for (PreparationListener pendingPreparationListener : pendingPreparationListeners) {
                if (mIssue != null) {
                    pendingPreparationListener.onLibraryIssuePrepared(this);
                } else {
                    pendingPreparationListener.onLibraryIssuePreparationFailed(this, error);
                }
            }
        }
    }

    void postLoadCancelled() {
        if (mInvalidated) {
            return;
        }
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueLoadCancelled(this);
        }
    }

    void postLoadFailed(Exception error) {
        if (mInvalidated) {
            return;
        }
        Log.error("Issue load failed with error '" + error + "'.");
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueLoadFailed(this, error);
        }
    }

    void postLoadSucceeded() {
        if (mInvalidated) {
            return;
        }
        Log.info("Issue load succeeded.");
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueLoadSucceeded(this);
        }
    }

    void postProcessingCompleted() {
        if (mInvalidated) {
            return;
        }
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueFinishedProcessing(this);
        }
    }

    void postResumedDownload() {
        if (mInvalidated) {
            return;
        }
        Log.info("Issue download resumed.");
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueResumedDownload(this);
        }
    }

    void postStartedDownload() {
        if (mInvalidated) {
            return;
        }
        Log.info("Issue download began.");
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueStartedDownload(this);
        }
    }

    private File getStateFile() {
        return new File(mBasePath, "state.json");
    }

    /**
     * Serializes mInternalState, so during a load it is called from the file-system executor where
     * that copy is current. AtomicFile replaces the whole file at once; any exception during
     * serialization or writing is logged and not rethrown.
     */
    void saveState() {
        try {
            String stateJSON = stateJSONRepresentation().toString();
            AtomicFile atomicFile = new AtomicFile(getStateFile());
            FileOutputStream stream = atomicFile.startWrite();
            stream.write(stateJSON.getBytes());
            atomicFile.finishWrite(stream);
        } catch (Exception e) {
            Log.error("Saving state failed", e);
        }
    }

    /**
     * The unset value -1 is never applied, so the issue keeps its own maximum zoom.
     */
    private void setCustomMaximumZoomFactorForIssue() {
        if (mIssue == null) {
            return;
        }

        if (mCustomMaximumZoomFactor > 0.0f) {
            mIssue.setCustomMaximumZoomFactor(mCustomMaximumZoomFactor);
        }
    }

    /**
     * Reuses mIssue when one is already held. Otherwise the executor reads the issue JSON and
     * points the issue at the extraction and ads directories. Any failure is wrapped rather than
     * thrown, and the result or error goes to continuePreparation on the callback handler.
     */
    private void startPreparingIssue() {
        final Issue existingIssue = mIssue;

        setCustomMaximumZoomFactorForIssue();

        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Issue loadedIssue = existingIssue;
                Exception error = null;
                if (loadedIssue == null) {
                    try {
                        loadedIssue = Issue.loadIssue(getIssueJSONFile());
                        loadedIssue.setIssueBasePath(getExtractionDirectory());
                        loadedIssue.setAdsContainerPath(getAdsContainerPath());
                        if (loadedIssue.isNativeRenderVariant() && mCommonBitmapManagerInfoLoadListener != null) {
                            mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(loadedIssue);
                        }
                    } catch (Exception e) {
                        error = new Exception(e);
                        Log.error("Reading existing issue failed", e);
                    }
                }
                final Issue finalLoadedIssue = loadedIssue;
                final Exception finalError = error;
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        continuePreparation(finalLoadedIssue, existingIssue, finalError);
                    }
                });
            }
        });
    }

    /**
     * Keys match those read by loadState. Per-load values come from mInternalState, while the ID,
     * URLs and variant come from fields set by startDownload or loadMetadata.
     */
    private JSONObject stateJSONRepresentation() throws JSONException {
        JSONObject stateJSON = new JSONObject();
        stateJSON.put("issueID", mIssueID);
        stateJSON.put("archiveURL", mArchiveURL.toString());
        stateJSON.put("metadataURL", mMetadataURL.toString());
        stateJSON.put("variantName", mVariantName);
        stateJSON.put("issueFileFormatVersion", Issue.CURRENT_FILE_FORMAT_VERSION);
        stateJSON.put("dataNeedsProcessing", mDataNeedsProcessing);

        stateJSON.put("metadataVersion", mInternalState.getMetadataVersion());
        stateJSON.put("archiveVersion", mInternalState.getArchiveVersion());
        stateJSON.put("metadataDownloadSize", mInternalState.getMetadataDownloadSize());
        stateJSON.put("archiveDownloadSize", mInternalState.getArchiveDownloadSize());
        stateJSON.put("isDoneDownloading", mInternalState.isDoneDownloading());
        stateJSON.put("isDoneExtracting", mInternalState.isDoneExtracting());
        stateJSON.put("isDoneProcessing", mInternalState.isDoneProcessing());
        stateJSON.put("expectedTotalBytes", mInternalState.getExpectedTotalBytes());
        stateJSON.put("hasUnprocessedAdPages", mInternalState.hasUnprocessedAdPages());

        return stateJSON;
    }

    /**
     * Derives the enum from the done flags. Downloaded, extracted and processed gives PROCESSED.
     * Downloaded but not processed gives PROCESSING, as right after download completion. Nothing
     * downloaded gives DOWNLOADING.
     */
    static void updateStateAfterEvent(LoadState state) {
        if (state.isDoneDownloading() && state.isDoneExtracting() && state.isDoneProcessing()) {
            state.setState(LoadState.State.PROCESSED);
        } else if (state.isDoneDownloading() && !state.isDoneProcessing()) {
            state.setState(LoadState.State.PROCESSING);
        } else if (state.isDoneDownloading() && state.isDoneExtracting()) {
            state.setState(LoadState.State.INITIALIZED);
        } else {
            state.setState(LoadState.State.DOWNLOADING);
        }
    }

    /**
     * Checks shared by startDownload and continueDownload: the state must be INITIALIZED, no
     * context may exist, both URLs and a variant name must be set, and both versions must reach
     * the Issue minimums. Violations throw instead of being logged.
     */
    private void validateValuesNeededForDownload(URL archiveURL, URL metadataURL, int archiveVersion, int metadataVersion, String variantName) {
        if (mExternalState == null || mExternalState.getState() != LoadState.State.INITIALIZED) {
            throw new IllegalStateException("State != INITIALIZED");
        }
        if (mLoadContext != null) {
            throw new IllegalStateException("LoadContext isn't null");
        }
        if (archiveURL == null) {
            throw new IllegalArgumentException("archiveURL is null");
        }
        if (metadataURL == null) {
            throw new IllegalArgumentException("metadataURL is null");
        }
        if (archiveVersion < Issue.ARCHIVE_VERSION_MINIMUM) {
            throw new IllegalArgumentException("Archive version must be more than minimum archive version");
        }
        if (metadataVersion < Issue.METADATA_VERSION_MINIMUM) {
            throw new IllegalArgumentException("Metadata version must be more than minimum metadata version");
        }
        if (variantName == null) {
            throw new IllegalArgumentException("Variant name is null");
        }
    }

    /**
     * Does nothing when idle or already PROCESSED. Pending preparation listeners are dropped
     * without a callback, and the state returns to INITIALIZED.
     */
    public void cancel() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        LoadState.State currentState = mExternalState.getState();
        if (currentState == LoadState.State.INITIALIZED || mExternalState.getState() == LoadState.State.PROCESSED) {
            return;
        }

        if (mLoadContext != null) {
            mLoadContext.cancel();
            mLoadContext = null;
        }

        mIsPreparedForPresentation = false;
        mPendingPreparationListeners = null;

        // The internal copy is cleared on the executor only if it is still the one captured here,
        // so a load started right after cancel keeps its new copy.
        final LoadState internalState = mInternalState;
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mInternalState == internalState) {
                    mInternalState = null;
                }
            }
        });

        mExternalState.setState(LoadState.State.INITIALIZED);
    }

    /**
     * Resumes with the URLs, versions and variant held from an earlier startDownload or
     * loadMetadata. A context that cannot be built is reported through postLoadFailed.
     */
    public void continueDownload(String apiVersion, String distribution) {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        if (mExternalState == null) {
            Log.error("External state is null.");
            return;
        }

        validateValuesNeededForDownload(mArchiveURL, mMetadataURL, mExternalState.getArchiveVersion(), mExternalState.getMetadataVersion(), mVariantName);

        mCallbackHandler = AndroidVersionUtils.currentLooperHandler();
        mExternalState.setState(LoadState.State.DOWNLOADING);
        // The clone is taken after the state becomes DOWNLOADING, so both copies start out equal.
        mInternalState = (LoadState) mExternalState.clone();

        if (createLoadContext()) {
            mLoadContext.continueDownload(apiVersion, distribution);
        } else {
            postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    /**
     * Unlike the download methods, an invalidated instance throws here instead of logging. The
     * download must already be done; the new context is then asked to continue processing.
     */
    public void continueProcessing() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            throw new IllegalStateException("Invalidated");
        }

        if (mExternalState.getState() != LoadState.State.INITIALIZED) {
            throw new IllegalStateException("State != INITIALIZED");
        }
        if (mLoadContext != null) {
            throw new IllegalStateException("LoadContext isn't null");
        }
        if (mArchiveURL == null) {
            throw new IllegalStateException("archiveURL is null");
        }
        if (mMetadataURL == null) {
            throw new IllegalStateException("metadataURL is null");
        }
        if (mVariantName == null) {
            throw new IllegalStateException("Variant name is null");
        }
        if (!mExternalState.isDoneDownloading()) {
            throw new IllegalStateException("Download isn't done yet.");
        }

        mCallbackHandler = AndroidVersionUtils.currentLooperHandler();
        mExternalState.setState(LoadState.State.PROCESSING);
        mInternalState = (LoadState) mExternalState.clone();

        if (createLoadContext()) {
            mLoadContext.continueProcessing();
        } else {
            postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    public File getBasePath() {
        return mBasePath;
    }

    public CommonBitmapManagerInfoLoadListener getCommonBitmapManagerInfoLoadListener() {
        return mCommonBitmapManagerInfoLoadListener;
    }

    /**
     * Returns the live external object, not a copy, so callers see later changes; after invalidate
     * it returns null.
     */
    public LoadState getLoadState() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return null;
        }
        return mExternalState;
    }

    /**
     * Same as the three-argument form with no error message.
     */
    public Intent intentForReadingActivity(Context context, AnalyticsListener analyticsListener) {
        return intentForReadingActivity(context, analyticsListener, null);
    }

    /**
     * Clears collaborators and cancels the load at once on the calling thread. Events queued or
     * arriving later see mInvalidated and return.
     */
    public void invalidate() {
        if (mInvalidated) {
            return;
        }

        mInvalidated = true;
        mBasePath = null;
        mAdManager = null;
        mFactory = null;
        mLoadDelegate = null;

        if (mLoadContext != null) {
            mLoadContext.cancel();
            mLoadContext = null;
        }

        mExternalState = null;

        // Nulling the other fields is done in the file system executor to make sure there are no file system operations running.
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mIssueID = null;
                mInternalState = null;
            }
        });
    }

    /**
     * True for a saved, interrupted load: not loading, archive not both downloaded and extracted,
     * a positive metadata version and both URLs present.
     */
    public boolean isDownloadContinuable() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        boolean isStateInvalid = isLoading();
        boolean isDownloadDone = mExternalState.isDoneDownloading() && mExternalState.isDoneExtracting();
        boolean isPathInvalid = mExternalState.getMetadataVersion() <= 0 || mArchiveURL == null || mMetadataURL == null;

        return !isStateInvalid && !isDownloadDone && !isPathInvalid;
    }

    /**
     * True only when idle, with nothing downloaded or extracted, no download begun, and no target
     * set yet: metadata version 0 and both URLs null, as on a fresh instance.
     */
    public boolean isDownloadStartable() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        boolean isStateInvalid = isLoading();
        boolean isNotDownloading = !mExternalState.isDoneDownloading() && !mExternalState.isDoneExtracting();
        boolean isPathInvalid = mExternalState.getMetadataVersion() == 0 && mArchiveURL == null && mMetadataURL == null;
        boolean hasDownloadNotBegun = !mExternalState.hasDownloadBegun();

        return !isStateInvalid && isNotDownloading && isPathInvalid && hasDownloadNotBegun;
    }

    /**
     * Any state other than INITIALIZED or INVALID counts as loading; after invalidate it reports
     * false.
     */
    public boolean isLoading() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }
        return mExternalState.getState() != LoadState.State.INITIALIZED && mExternalState.getState() != LoadState.State.INVALID;
    }

    public boolean isPreparedForPresentation() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }
        return mIsPreparedForPresentation && mIssue != null && mIssueViewModel != null;
    }

    /**
     * An issue that is downloaded, extracted and processed but still has hasUnprocessedAdPages set
     * qualifies, as long as it is idle with a positive metadata version and both URLs.
     */
    public boolean isProcessingContinuable() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        boolean isStateInvalid = isLoading();
        boolean isDownloadFinished = mExternalState.isDoneDownloading() && mExternalState.isDoneExtracting();
        boolean isProcessingNotFinished = !mExternalState.isDoneProcessing() || mExternalState.hasUnprocessedAdPages();
        boolean isPathInvalid = mExternalState.getMetadataVersion() <= 0 || mArchiveURL == null || mMetadataURL == null;

        return !isStateInvalid && isDownloadFinished && isProcessingNotFinished && !isPathInvalid;
    }

    /**
     * Needs a positive archive version, and then either PROCESSED or PROCESSING with mandatory
     * pages done. PROCESSING without mandatory pages returns false, which is why
     * startPreparingForPresentation must wait for the ready callback during a load.
     */
    public boolean isReadyToBePreparedForPresentation() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }
        boolean canBeOpened = getExtractionDirectory() != null;
        boolean processingStartedAndHasMandatoryPagesPrepared = mExternalState.getState() == LoadState.State.PROCESSING && mExternalState.areMandatoryPagesProcessed();
        boolean processed = mExternalState.getState() == LoadState.State.PROCESSED;

        return canBeOpened && (processingStartedAndHasMandatoryPagesPrepared || processed);
    }

    /**
     * Restores state from state.json and returns an error instead of throwing. The enum is then
     * derived from the flags: all three done flags give PROCESSED, anything else gives
     * INITIALIZED, so a saved, interrupted load can be continued.
     */
    public Exception loadMetadata() {
        try {
            FileInputStream fis = new FileInputStream(getStateFile());
            byte[] bytes = new byte[fis.available()];
            fis.read(bytes);
            fis.close();
            String json = new String(bytes);
            JSONObject object = new JSONObject(json);
            loadState(object);
        } catch (Exception e) {
            Log.error("loadMetadata failed", e);
            return new Exception(e);
        }

        File issueJSONFile = getIssueJSONFile();
        boolean hasIssueJSON = issueJSONFile.exists();

        if (!hasIssueJSON && mExternalState.getState() == LoadState.State.PROCESSED) {
            return new Exception("Issue json missing");
        }

        // The issue JSON, when present, is parsed only to confirm it reads; the result is
        // discarded.
        if (hasIssueJSON) {
            try {
                Issue.loadIssue(issueJSONFile);
            } catch (Exception e) {
                Log.error("loadMetadata failed", e);
                return new Exception(e);
            }
        }

        if (mExternalState.isDoneDownloading() && mExternalState.isDoneExtracting() && mExternalState.isDoneProcessing()) {
            mExternalState.setState(LoadState.State.PROCESSED);
        } else {
            mExternalState.setState(LoadState.State.INITIALIZED);
        }

        // Processing marked done without a finished download is returned as an error; the fields
        // already loaded stay in place.
        if (mExternalState.isDoneProcessing() && !mExternalState.isDoneDownloading()) {
            return new Exception("Invalid state");
        }

        checkForDeletingDownloadedArchiveFromState(mExternalState);

        return null;
    }

    /**
     * Stores the URLs, versions and variant, and marks both download sizes as unknown (-1) until
     * the context reports them.
     */
    public void startDownload(URL archiveURL, URL metadataURL, int archiveVersion, int metadataVersion, String variantName, String apiVersion, String distribution, boolean dataNeedsProcessing) {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        if (mExternalState == null) {
            Log.error("External state is null.");
            return;
        }

        validateValuesNeededForDownload(archiveURL, metadataURL, archiveVersion, metadataVersion, variantName);

        mCallbackHandler = AndroidVersionUtils.currentLooperHandler();

        mArchiveURL = archiveURL;
        mMetadataURL = metadataURL;
        mVariantName = variantName;
        mDataNeedsProcessing = dataNeedsProcessing;

        mExternalState.setState(LoadState.State.DOWNLOADING);
        mExternalState.setArchiveVersion(archiveVersion);
        mExternalState.setMetadataVersion(metadataVersion);
        mExternalState.setArchiveDownloadSize(-1L);
        mExternalState.setMetadataDownloadSize(-1L);

        // The internal copy is taken only after these fields are set, so the first saveState
        // writes them.
        mInternalState = (LoadState) mExternalState.clone();

        if (createLoadContext()) {
            mLoadContext.startDownload(apiVersion, distribution);
        } else {
            postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    /**
     * Requires a non-null listener and an issue that is ready to be prepared; if no handler exists
     * yet, one is taken at this point.
     */
    public void startPreparingForPresentation(PreparationListener preparationListener) {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        if (preparationListener == null) {
            throw new IllegalArgumentException("PreparationListener must not be null");
        }

        if (!isReadyToBePreparedForPresentation()) {
            throw new IllegalStateException("While issue is being loaded, this method must be called after libraryIssueReadyForPresentationPreparation() has been called");
        }

        if (mCallbackHandler == null) {
            mCallbackHandler = AndroidVersionUtils.currentLooperHandler();
        }

        // The pending set ignores a duplicate listener, and a call made during a running round
        // only joins it.
        boolean isPreparingAlready = mPendingPreparationListeners != null;

        if (mPendingPreparationListeners == null) {
            mPendingPreparationListeners = new HashSet<>();
        }
        mPendingPreparationListeners.add(preparationListener);

        if (isPreparingAlready) {
            return;
        }

        // When already prepared, the result is posted to mCallbackHandler rather than delivered
        // inline. Otherwise preparation starts from mIssue or the issue JSON.
        if (isPreparedForPresentation()) {
            final Issue issue = mIssue;
            if (issue == null) {
                throw new IllegalStateException("Is prepared, but still doesn't have issue");
            }
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPreparationEnded(issue, null, true);
                }
            });
        } else {
            startPreparingIssue();
        }
    }

    @Override
    public String toString() {
        return "LibraryIssue{" +
                "mIssueID='" + mIssueID + '\'' +
                ", mBasePath=" + mBasePath +
                ", mAdManager=" + mAdManager +
                ", mFactory=" + mFactory +
                ", mFileSystemExecutor=" + mFileSystemExecutor +
                ", mInvalidated=" + mInvalidated +
                ", mLoadDelegate=" + mLoadDelegate +
                ", mExternalState=" + mExternalState +
                ", mInternalState=" + mInternalState +
                ", mIssue=" + mIssue +
                ", mCallbackHandler=" + mCallbackHandler +
                ", mLoadContext=" + mLoadContext +
                ", mArchiveURL=" + mArchiveURL +
                ", mMetadataURL=" + mMetadataURL +
                ", mVariantName='" + mVariantName + '\'' +
                ", mDataNeedsProcessing=" + mDataNeedsProcessing +
                ", mIsPreparedForPresentation=" + mIsPreparedForPresentation +
                ", mPendingPreparationListeners=" + mPendingPreparationListeners +
                '}';
    }

    /**
     * Deletes this issue's ads container through the ad manager; without a manager nothing is
     * deleted.
     */
    public void willBeDeleted() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        if (mAdManager != null) {
            mAdManager.deleteContainer(getAdsContainerPath());
        }
    }

    /**
     * Throws if not prepared. The zoom factor is applied again, so a value set after preparation
     * still takes effect. The view model is registered with the Maggio singleton, and only the
     * returned identifier travels in the intent, along with the error message and crosswords flag.
     */
    public Intent intentForReadingActivity(Context context, final AnalyticsListener analyticsListener, String errorMessage) {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return null;
        }

        if (!isPreparedForPresentation()) {
            throw new IllegalStateException("LibraryIssue isn't prepared for presentation");
        }
        if (mIssueViewModel == null) {
            Log.error("No IssueViewModel!");
            return null;
        }

        setCustomMaximumZoomFactorForIssue();

        Maggio.IssuePresentationInfo presentationInfo =
                new Maggio.IssuePresentationInfo(mIssueViewModel);
        if (analyticsListener != null) {
            presentationInfo.addAnalyticsListener(analyticsListener);
        }
        String uuid = Maggio.getInstance().insertNewPresentationInfo(presentationInfo);
        Intent intent = new Intent(context, IssueReadingActivity.class);
        intent.putExtra("MaggioReaderIssuePresentationIdentifier", uuid);
        intent.putExtra("errorMessage", errorMessage);
        intent.putExtra("enable_crosswords", mEnableCrosswords);
        return intent;
    }

    /**
     * Clamps the factor into 1 to 10, so 0.5 becomes 1 and 12 becomes 10; it reaches the Issue on
     * the next preparation or intent.
     */
    public void setCustomMaximumZoomFactor(float factor) {
        // NOTE that this won't change the maximumZoomFactor of an already-open issue.

        if (factor < 1.0f) {
            factor = 1.0f;
        }
        if (factor > 10.0f) {
            factor = 10.0f;
        }
        mCustomMaximumZoomFactor = factor;
    }

    public void setLoadDelegate(LoadDelegate loadDelegate) {
        mLoadDelegate = loadDelegate;
    }
}
