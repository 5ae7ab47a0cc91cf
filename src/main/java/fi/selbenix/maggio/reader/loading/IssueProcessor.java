/*
 * Turns a downloaded issue's partial JSON manifest into a fully processed Issue. It loads the
 * issue and tracks which page orientations, content-data files, prerendered thumbnails and ads are
 * still pending. Once an orientation's files have arrived, it queues a
 * PageOrientationProcessOperation on the RuleEngine. Entry points and operation or ad callbacks
 * hop onto one single-thread executor, which owns the waiting lists and counters; each listener
 * notification is posted to a Handler on the constructing thread's looper. File paths may be added
 * before or after beginProcessing, because they accumulate until the issue is loaded. Listeners
 * hear "ready to be opened" once the first spread is done, then success with the final JSON bytes,
 * or failure.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.AdInfo;
import fi.selbenix.maggio.reader.model.ContentData;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Spread;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.Operation;
import fi.selbenix.maggio.reader.rendering.PageOrientationProcessOperation;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener of every operation it queues; both operation callbacks re-post onto the
 * internal executor before touching any state.
 */
class IssueProcessor implements Operation.Listener {

    /**
     * Every method is invoked through mCallbackHandler, so it runs on the looper thread that
     * constructed the processor, and the posted runnable is dropped if cancel ran first or no
     * listener is set.
     */
    public interface Listener {
        /** Never called when cancelled. */
        void onIssueProcessorProcessingProgress(IssueProcessor issueProcessor, float progressPercentage);
        /** Never called when cancelled. */
        void onIssueProcessorSuccess(IssueProcessor issueProcessor, Issue issue, byte[] issueDataRepresentation, boolean hasUnprocessedAdPages);
        /** Never called when cancelled. */
        void onIssueProcessorFailure(IssueProcessor issueProcessor, Exception exception);

        /** Never called when cancelled. */
        void onIssueReadyToBeOpened(IssueProcessor issueProcessor, Issue issue);

        /**
         * These two are also suppressed after cancel, because their notify helpers check
         * shouldNotNotify like the others.
         */
        void onIssueProcessorAdDownloadProgress(IssueProcessor issueProcessor, long bytesDownloaded, long bytesExpectedTotal);
        void onIssueProcessorAdDownloadFinish(IssueProcessor issueProcessor);
    }

    /**
     * Checkpoints the in-memory issue, including orientations already flagged processed, back to
     * the partial JSON file, so a processor that later loads this file gathers fewer waiting
     * orientations. AtomicFile writes a new file and swaps it in on finishWrite, so an interrupted
     * write keeps the previous manifest. A JSON error only skips this checkpoint and is not
     * reported to the listener.
     */
    private void writePartialJSONToDisk() {
        Assertions.assertNotMainThread();
        JSONObject issueJSON;
        try {
            issueJSON = mIssue.jsonRepresentation();
        } catch (JSONException exception) {
            Log.error(exception);
            return;
        }
        // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
        byte[] dataRepresentation = issueJSON.toString().getBytes();

        AtomicFile manifestFile = new AtomicFile(mPartialIssueJSONPath);
        FileOutputStream stream = null;

        try {
            stream = manifestFile.startWrite();
            stream.write(dataRepresentation);
            manifestFile.finishWrite(stream);
        } catch (IOException e) {
            Log.error(e);
            IOUtils.failSilently(manifestFile, stream);
        }
    }

    /**
     * Recounts how many first-spread orientations count as done, posts progress when that count
     * changed, and sends the one-time ready-to-open notice once none is outstanding. It throws if
     * called before beginProcessing, and it does nothing after cancel or after the notice was
     * sent.
     */
    private void checkIsIssueReadyToBeOpened() {
        Assertions.assertNotMainThread();
        if (mCancelled) {
            return;
        }

        if (!hasBegunProcessing()) {
            throw new IllegalStateException("Processor must have been started first");
        }

        if (mHasNotifiedDelegateOfIssueReadyToBeOpened) {
            return;
        }

        // When mRequiredProcessedPageOrientations is null, because gatherPageOrientations found
        // nothing waiting, allFinished stays true and the issue is ready at once.
        boolean allFinished = true;
        if (mRequiredProcessedPageOrientations != null) {
            int requiredProcessedCount = 0;
            for (PageOrientation pageOrientation : mRequiredProcessedPageOrientations) {
                Page page = pageOrientation.getPage();

                boolean pageFinished = pageOrientation.isLargeImageProcessed() && pageOrientation.areThumbnailsProcessed();
                boolean pageFailed = mFailedAdPageOrientations.contains(pageOrientation);
                // Only ad pages can be in mFailedAdPageOrientations, so for a non-ad page this is
                // always true and pageFailed is false.
                boolean pageOrientationReady = page.getAdID() == null || page.isAdLoaded() || pageFailed;

                if (page.getAdID() != null) {
                    // Ad pages are always treated as finished processing
                    pageFinished = true;
                }

                // Net effect: an ad orientation always counts as processed; a non-ad one counts
                // only once both its large image and its thumbnails are flagged processed.
                // Example: a first spread with four non-ad orientations, three of them done, gives
                // count 3, progress 0.75 and allFinished false.
                if (pageOrientationReady && !pageFinished && !pageFailed) {
                    allFinished = false;
                } else {
                    requiredProcessedCount += 1;
                }
            }

            // Progress is posted only when the count moves, so repeated checks from every file
            // arrival don't flood the listener with identical values.
            if (mProcessedRequiredPageOrientationsCount != requiredProcessedCount) {
                mProcessedRequiredPageOrientationsCount = requiredProcessedCount;
                float progressPercentage = (float)requiredProcessedCount / (float)mRequiredProcessedPageOrientations.size();
                notifyOfProgress(progressPercentage);
            }
        }

        if (!allFinished) {
            return;
        }
        issueIsReadyToBeOpened();
    }

    /**
     * Records a file that is now available, as a path relative to the issue base path. Later
     * lookups are exact string matches against the paths stored in the issue's file references, so
     * the separator and casing must agree. Paths collect even before beginProcessing has loaded
     * the issue; nothing is started until mIssue is set. Duplicate adds are harmless because the
     * list is only queried with contains.
     */
    public void addedFileWithRelativePath(final String relativePath) {
        if (mCancelled || mDone) {
            Log.warn("already canceled or done, not adding file: %s", relativePath);
            return;
        }

        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again because cancel may have run between posting this task and its
                // execution.
                if (mCancelled) {
                    Log.warn("already canceled not adding file: %s", relativePath);
                    return;
                }

                Log.verbose("adding file to mFilesReadyForProcessing: %s", relativePath);
                mFilesReadyForProcessing.add(relativePath);

                if (!isReadyForProcessing()) {
                    Log.warn("not yet ready for processing, skipping processing start for path %s", relativePath);
                    return;
                }

                checkForStartingProcessing();
            }
        });
    }

    /**
     * Marks that no more files will arrive. If the issue is loaded, it makes a last start pass;
     * then any orientation still waiting for content data, or any non-ad orientation still
     * waiting, fails the issue because its file can no longer come. Ad pages may keep waiting for
     * their ads.
     */
    public void allFilesAdded() {
        if (mCancelled || mDone) {
            return;
        }

        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }

                mAllFilesHaveBeenAdded = true;

                // Before the issue is loaded only the flag is recorded; beginProcessing calls
                // allFilesAdded again after loading so these final checks still run.
                if (!isReadyForProcessing()) {
                    return;
                }

                checkForStartingProcessing();

                if (mWaitingLinkPageOrientations.size() > 0) {
                    Log.error("All files have been added for issue '" + mIssue.getID() + "', but there are still pageOperations waiting for link processing: '" + mWaitingLinkPageOrientations + "'.");
                    failedWithError(new Exception("All files added but there are still pageOrientations waiting for link processing, total: " + mWaitingLinkPageOrientations.size() + ", first: " + (mWaitingLinkPageOrientations.size() > 0 ? mWaitingLinkPageOrientations.get(0) : null)));
                    return;
                }
                for (PageOrientation pageOrientation : mWaitingPageOrientations) {
                    if (!pageOrientation.getPage().isAdPage()) {
                        Log.error("All files have been added for issue '" + mIssue.getID() + "', but there are still pageOperations waiting for processing: '" + mWaitingPageOrientations + "'.");
                        failedWithError(new Exception("Non-ad files waiting for processing to start even after all files have been added"));
                        return;
                    }
                }
            }
        });
    }

    /**
     * One pass of the processing loop. Starting orientations comes first, so entries removed from
     * the waiting lists are already gone when readiness and isDone are evaluated.
     */
    private void checkForStartingProcessing() {
        // Assume mInternalExecutor here

        Assertions.assertNotMainThread();
        if (!isReadyForProcessing()) {
            Log.warn("not ready for processing, pageOrientation not processed");
            return;
        }

        startProcessablePageOrientations();
        checkIsIssueReadyToBeOpened();
        checkForFinish();
    }

    /**
     * mHasBegun is set synchronously on the caller's thread, so a second call is refused even
     * before the executor task has run. Loading, gathering and the first processing pass then
     * happen on the executor.
     */
    public void beginProcessing() {
        if (mCancelled || mDone) {
            Log.warn("refusing to begin processing, cancelled: %s, done: %s", mCancelled, mDone);
            return;
        }

        if (hasBegunProcessing()) {
            Log.warn("processing already began.");
            return;
        }

        mHasBegun = true;

        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure here, such as a missing or malformed manifest, is wrapped and
                    // reported through failedWithError, which ends the processor.
                    Issue issue = Issue.loadIssue(mPartialIssueJSONPath);
                    issue.setIssueBasePath(mIssueBasePath);
                    issue.setAdsContainerPath(mAdsContainerDir);

                    // Native-render issues get the common bitmap manager info loaded here; MDF
                    // orientations later wait on isCommonBitmapManagerLoaded before they are
                    // started.
                    if (issue.isNativeRenderVariant() && mCommonBitmapManagerInfoLoadListener != null) {
                        mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(issue);
                    }

                    // mIssue is assigned only after setup succeeded; isReadyForProcessing keys off
                    // it, so files added earlier have only been accumulated.
                    mIssue = issue;
                    mRuleEngine.processingBegan(mIssue.getID());
                } catch (Exception exception) {
                    Log.error(exception);
                    failedWithError(new Exception(exception));
                    return;
                }

                gatherPageOrientations();

                // With no ad identifiers, startLoadingAds sets mAdsHaveBeenLoaded synchronously,
                // which lets the immediate-finish check below pass.
                startLoadingAds();

                // Nothing left to process: finish right away
                if (mWaitingPageOrientations.size() == 0 && mWaitingPrerenderedThumbnails.size() == 0 && mAdsHaveBeenLoaded) {
                    didFinish();
                    return;
                }

                // Thumbnail descriptors are attached before the first processing pass queues any
                // operation for these orientations.
                createThumbnailSizes();
                // Files already present under the base path are treated as available without
                // having to be announced again through addedFileWithRelativePath.
                readFilesAlreadyOnDisk();

                if (!isReadyForProcessing()) {
                    return;
                }

                checkForStartingProcessing();

                // An allFilesAdded call made before the issue loaded returned early after setting
                // the flag, so it is repeated here; this posts another executor task that performs
                // its final checks.
                if (mAllFilesHaveBeenAdded) {
                    allFilesAdded();
                }
            }
        });
    }

    private void readFilesAlreadyOnDisk() {
        readFilesAlreadyOnDiskInternal(mIssueBasePath, "");
    }

    /**
     * Walks the tree recursively, building paths relative to the base directory with
     * File.separator; for example base/pages/p1.jpg becomes "pages/p1.jpg". listFiles returns null
     * for a missing or unreadable directory, which just contributes no files.
     */
    private void readFilesAlreadyOnDiskInternal(File directory, String path) {
        if (Log.isDebug()) {
            Log.debug("readFilesAlreadyOnDiskInternal, directory: " + directory + ", path: " + path);
        }

        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String relativePath;
            if (path.length() > 0) {
                relativePath = new StringBuilder(path).append(File.separator).append(file.getName()).toString();
            } else {
                relativePath = file.getName();
            }
            if (file.isDirectory()) {
                readFilesAlreadyOnDiskInternal(file, relativePath);
            } else if (file.isFile()) {
                mFilesReadyForProcessing.add(relativePath);
            }
        }
    }

    /**
     * Sorts every orientation of the issue into the pending lists; one orientation may land in
     * several. An unfinished orientation waits for processing, one with a content-data path but no
     * links waits for link loading, and an already processed one waits until its thumbnail files
     * are present. It must run exactly once, which the assertions check.
     */
    private void gatherPageOrientations() {
        Assertions.assertTrue(mWaitingPageOrientations == null);
        Assertions.assertTrue(mTotalUnprocessedPageOrientations == 0);

        ArrayList<PageOrientation> waitingPageOrientations = new ArrayList<PageOrientation>();
        ArrayList<PageOrientation> waitingLinkPageOrientations = new ArrayList<PageOrientation>();
        ArrayList<PageOrientation> waitingPrerenderedThumbnails = new ArrayList<PageOrientation>();
        for (Page page : mIssue.getPages()) {
            for (PageOrientation pageOrientation : page.getPageOrientations()) {
                if (!pageOrientation.isLargeImageProcessed() || !pageOrientation.areThumbnailsProcessed()) {
                    waitingPageOrientations.add(pageOrientation);
                }
                if (pageOrientation.getPageFileReference().getContentDataPath() != null && pageOrientation.getLinks() == null) {
                    waitingLinkPageOrientations.add(pageOrientation);
                }
                if (pageOrientation.isLargeImageProcessed() && pageOrientation.areThumbnailsProcessed()) {
                    waitingPrerenderedThumbnails.add(pageOrientation);
                }
            }
        }
        mWaitingPrerenderedThumbnails = waitingPrerenderedThumbnails;
        mWaitingPageOrientations = waitingPageOrientations;
        mWaitingLinkPageOrientations = waitingLinkPageOrientations;
        // Fixed here as the size of the initial waiting list; it serves as the denominator of the
        // debug progress in operationDidFinish.
        mTotalUnprocessedPageOrientations = waitingPageOrientations.size();
        // Created here, so the failed set is null until the issue has been gathered.
        mFailedAdPageOrientations = new HashSet<PageOrientation>();

        // Returning early leaves mRequiredProcessedPageOrientations null, which
        // checkIsIssueReadyToBeOpened treats as already finished.
        if (mWaitingPageOrientations.size() == 0) {
            return;
        }
        // Collect a list of all the page orientations that are required to be processed here.
        // these are the orientations for pages in the first spread
        Spread firstSpread = (Spread) mIssue.getSpreads().get(0);
        // Only unfinished orientations of the spread at index 0 gate the ready-to-open notice. For
        // example, a cover page with unprocessed portrait and landscape orientations gives two
        // required entries.
        ArrayList<PageOrientation> requiredProcessedPageOrientations = new ArrayList<PageOrientation>();
        for (Page page : firstSpread.getPages()) {
            for (PageOrientation pageOrientation : page.getPageOrientations()) {
                if (!pageOrientation.isLargeImageProcessed() || !pageOrientation.areThumbnailsProcessed()) {
                    requiredProcessedPageOrientations.add(pageOrientation);
                }
            }
        }
        mRequiredProcessedPageOrientations = requiredProcessedPageOrientations;
        mProcessedRequiredPageOrientationsCount = 0;
        notifyOfProgress(0.0f);
    }

    /**
     * Gives each waiting orientation a thumbnail list when it has none; the assertion enforces
     * that an orientation flagged as having processed thumbnails carries at least one.
     */
    private void createThumbnailSizes() {
        Assertions.assertNotMainThread();

        for (PageOrientation pageOrientation : mWaitingPageOrientations) {
            Assertions.assertTrue(!pageOrientation.areThumbnailsProcessed() || pageOrientation.getThumbnails().size() > 0);

            if (!pageOrientation.areThumbnailsProcessed() && pageOrientation.getThumbnails() == null) {
                pageOrientation.setThumbnails(createThumbnails(pageOrientation));
            }
        }
    }

    /**
     * Builds one JPEG descriptor for every size after the first entry of allImageSizes. Names
     * follow thumb_<page index + 1>_<lowercased orientation>_<width>x<height>.<extension>, so the
     * first page's portrait orientation at 200x300 becomes thumb_1_<orientation>_200x300 with the
     * JPEG type's extension. It returns null when the spread yields no sizes.
     */
    private static ArrayList<Thumbnail> createThumbnails(PageOrientation pageOrientation) {
        ArrayList<Thumbnail> thumbnails = new ArrayList<Thumbnail>();

        Page page = pageOrientation.getPage();
        ArrayList<Size> allSizes = page.getSpread().allImageSizes(page, pageOrientation.getOrientation());

        if (allSizes == null) {
            Log.warn("allSizes is null.");
            return null;
        }

        List<Size> thumbnailSizes = allSizes.subList(1, allSizes.size());

        for (Size thumbnailSize : thumbnailSizes) {
            // Sizes must be whole numbers, since the file name prints them truncated to long.
            Assertions.assertTrue((int)thumbnailSize.width == thumbnailSize.width);
            Assertions.assertTrue((int)thumbnailSize.height == thumbnailSize.height);

            PageFileReference.PageFileReferenceType type = PageFileReference.PageFileReferenceType.JPEG;

            String directoryPath = "";

            // A non-ad page with an image path gets its thumbnails in that image's directory; ad
            // pages and pages without a path get a bare file name.
            if (!pageOrientation.getPage().isAdPage() && pageOrientation.getPageFileReference().getFilePath() != null) {
                directoryPath = new File(pageOrientation.getPageFileReference().getFilePath()).getParentFile().getAbsolutePath();
            }

            String fileName = String.format(Locale.US, "thumb_%d_%s_%dx%d.%s",
                    page.getIndexInIssue() + 1,
                    pageOrientation.getOrientation().toString().toLowerCase(Locale.US),
                    (long)thumbnailSize.width,
                    (long)thumbnailSize.height,
                    type.getFileExtension());

            String filePath;

            if (directoryPath.length() > 0) {
                filePath = directoryPath + File.separator + fileName;
            } else {
                filePath = fileName;
            }

            PageFileReference fileReference = new PageFileReference();
            fileReference.setFilePath(filePath);
            fileReference.setType(type);

            Thumbnail thumbnail = new Thumbnail();
            thumbnail.setFileReference(fileReference);
            thumbnail.setSize(thumbnailSize);
            thumbnails.add(thumbnail);
        }

        return thumbnails;
    }

    /**
     * Runs three passes over the pending lists, removing whatever the available files now allow.
     * The third pass queues processing operations. It must run on the executor after
     * gatherPageOrientations and requires the issue base path.
     */
    private void startProcessablePageOrientations() {
        Assertions.assertNotMainThread();
        if (mIssue.getIssueBasePath() == null) {
            throw new IllegalStateException("Issue base path is null");
        }

        // Removing entry i and stepping i back keeps the index on the element that shifted into
        // the freed slot.
        if (mWaitingLinkPageOrientations.size() > 0) {
            for (int i = 0; i < mWaitingLinkPageOrientations.size(); i++) {

                PageOrientation pageOrientation = mWaitingLinkPageOrientations.get(i);

                String contentDataRelativePath = pageOrientation.getPageFileReference().getContentDataPath();

                if (mFilesReadyForProcessing.contains(contentDataRelativePath)) {
                    File absSource = new File(mIssue.getIssueBasePath(), contentDataRelativePath);
                    ContentDataLoader loader = new ContentDataLoader();
                    ContentData contentData = loader.loadContentData(absSource);

                    // The entry is removed even when loading returned no data, so the orientation
                    // simply keeps no links and never blocks isDone.
                    if (contentData != null) {
                        pageOrientation.setContentData(contentData);
                    }
                    mWaitingLinkPageOrientations.remove(i);
                    i--;
                }
            }
        }

        // A prerendered orientation leaves the list once each of its thumbnail paths appears among
        // the available files; one with an empty thumbnail list leaves at once.
        if (mWaitingPrerenderedThumbnails.size() > 0) {
            for (int i = 0; i < mWaitingPrerenderedThumbnails.size(); i++) {
                PageOrientation pageOrientation = mWaitingPrerenderedThumbnails.get(i);
                List<Thumbnail> thumbs = pageOrientation.getThumbnails();
                if (!thumbs.isEmpty()) {
                    boolean filesAreAvailable = true;
                    for (Thumbnail thumbnail : thumbs) {
                        filesAreAvailable &= mFilesReadyForProcessing.contains(thumbnail.getFileReference().getFilePath());
                        if (!filesAreAvailable) {
                            break;
                        }
                    }
                    if (filesAreAvailable) {
                        mWaitingPrerenderedThumbnails.remove(i);
                        i--;
                    }
                } else {
                    mWaitingPrerenderedThumbnails.remove(i);
                    i--;
                }
            }
        }

        // Non-ad orientations start when their files are present, and ad orientations start once
        // their ad is loaded. The rest stay in the list for the next pass, which runs on every
        // file arrival and ad event.
        for (int i = 0; i < mWaitingPageOrientations.size(); i++) {
            PageOrientation pageOrientation = mWaitingPageOrientations.get(i);

            boolean isAdPage = pageOrientation.getPage().getAdID() != null;

            if (!isAdPage) {
                // Orientations of UNKNOWN type are never removed here; for a non-ad page this
                // makes allFilesAdded report a failure later.
                if (pageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.UNKNOWN) continue;
                String relativePath;
                boolean hasAllNecessaryFiles;
                // An MDF page needs its mdf, bitmap-store and text-store files plus a loaded
                // common bitmap manager.
                if (pageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.MDF) {
                    String mdfPath = pageOrientation.getPageFileReference().getMdfPath();
                    String bitmapStoreRelativePath = pageOrientation.getPageFileReference().getBitmapStorePath();
                    String textStoreRelativePath = pageOrientation.getPageFileReference().getTextStorePath();
                    Assertions.assertTrue(mCommonBitmapManagerInfoLoadListener != null);
                    hasAllNecessaryFiles = mFilesReadyForProcessing.contains(mdfPath) && mFilesReadyForProcessing.contains(bitmapStoreRelativePath) &&
                            mFilesReadyForProcessing.contains(textStoreRelativePath) && mCommonBitmapManagerInfoLoadListener.isCommonBitmapManagerLoaded();
                    // The large-image flag is set on every pass, whether or not the files are
                    // present; afterwards only the thumbnail flag decides below whether an
                    // operation is needed.
                    pageOrientation.setLargeImageProcessed(true);
                } else {
                    relativePath = pageOrientation.getPageFileReference().getFilePath();

                    hasAllNecessaryFiles = mFilesReadyForProcessing.contains(relativePath);
                    pageOrientation.setLargeImageProcessed(true);
                }

                // With files missing the orientation stays waiting and is retried on the next
                // pass.
                if (hasAllNecessaryFiles) {
                    mWaitingPageOrientations.remove(i);
                    i--;
                } else {
                    continue;
                }
            } else if (pageOrientation.getPage().isAdLoaded()) {
                // Ad page and the ad is already loaded
                mWaitingPageOrientations.remove(i);
                i--;
            } else {
                // Ad page, wait for the ad to be loaded
                continue;
            }

            // Start processing the pageOrientation
            if (pageOrientation.isLargeImageProcessed() && pageOrientation.areThumbnailsProcessed()) {
                // Orientations already flagged fully processed are removed without an operation,
                // so they never reach operationDidFinish or raise mTotalProcessedPageOrientations.
                continue;
            }
            // Registering the operation in mOperations keeps isDone false until it reports back,
            // and lets cancelOperationsAndAdLoading cancel it.
            PageOrientationProcessOperation operation = new PageOrientationProcessOperation(pageOrientation);
            operation.setListener(this);
            mRuleEngine.addOperation(operation);
            mOperations.add(operation);
        }
    }

    /**
     * Starts downloading the issue's ads and routes every AdLoader callback back onto the
     * executor. When there are no ads, loading is marked finished at once.
     */
    private void startLoadingAds() {
        ArrayList<String> adIdentifiers = mIssue.getAdIdentifiers();

        if (adIdentifiers == null || adIdentifiers.isEmpty()) {
            mAdsHaveBeenLoaded = true;
            notifyOfAdDownloadFinished();
            return;
        }
        mAdsHaveBeenLoaded = false;
        // Each callback compares its loader with mAdLoader; once cancelOperationsAndAdLoading has
        // cleared the field, late events from that loader are ignored.
        mAdLoader = new AdLoader(mAdManager);
        mAdLoader.setListener(new AdLoader.Listener() {

            @Override
            public void onAdLoadFailed(AdLoader adLoader, final String adID) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone) {
                            return;
                        }
                        if (mAdLoader != adLoader) {
                            return;
                        }
                        didEndLoadingAd(adID, false);
                    }
                });
            }

            @Override
            public void onAdLoaded(AdLoader adLoader, final String adID) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone) {
                            return;
                        }
                        if (mAdLoader != adLoader) {
                            return;
                        }
                        didEndLoadingAd(adID, true);
                    }
                });
            }

            @Override
            public void onDownloadProgress(AdLoader adLoader, final long totalBytesReceived, final long totalBytesExpected) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone) {
                            return;
                        }
                        if (mAdLoader != adLoader) {
                            return;
                        }
                        String extraString = "";
                        if (totalBytesExpected > 0) {
                            // Guarded so an unknown or zero total never divides by zero; for
                            // example 512 of 2048 bytes logs 25%.
                            extraString += ", " + (totalBytesReceived * 100) / totalBytesExpected + "%";
                        }
                        Log.debug("onDownloadProgress " + totalBytesReceived + "/" + totalBytesExpected + extraString);
                        notifyOfAdDownloadProgress(totalBytesReceived, totalBytesExpected);
                    }
                });
            }

            @Override
            public void onFinished(AdLoader adLoader, boolean cancelled) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone) {
                            return;
                        }
                        if (mAdLoader != adLoader) {
                            return;
                        }
                        Log.info("onFinished AdLoader");
                        mAdsHaveBeenLoaded = true;
                        notifyOfAdDownloadFinished();
                        checkIsIssueReadyToBeOpened();
                        checkForFinish();
                    }
                });
            }
        });

        try {
            // A preparation failure is posted straight to the listener and no ads are queued, so
            // mAdsHaveBeenLoaded stays false.
            mAdLoader.prepareForLoadingAds(mAdsContainerDir);
        } catch (Exception exception) {
            notifyFailedWithError(exception);
            return;
        }

        for (String adIdentifier : adIdentifiers) {
            // getAdInfo must return an entry for each identifier listed by the issue.
            AdInfo adInfo = mIssue.getAdInfo(adIdentifier);
            mAdLoader.queueAd(adInfo.getIdentifier(), adInfo.getPackageURL(), adInfo.getByteSize());
        }

        // Start the loading on the callback thread
        mCallbackHandler.post(new Runnable() {
            // startLoading runs on the callback handler thread after the queue was filled on the
            // executor. The null check covers a cancel that cleared mAdLoader in the meantime.
            @Override
            public void run() {
                if (mAdLoader != null) {
                    mAdLoader.startLoading();
                }
            }
        });
    }

    /**
     * Updates ad page bookkeeping when one ad ends. On success, orientations that earlier failed
     * for this ad and lack thumbnails return to waiting and their processed count is undone;
     * waiting pages for the ad are then marked loaded. On failure, every waiting orientation for
     * the ad moves to the failed set and counts as processed. Both paths then rerun the processing
     * loop.
     */
    private void didEndLoadingAd(String adID, boolean couldLoad) {
        Assertions.assertNotMainThread();
        if (couldLoad) {
            // Iterates a clone because the set is modified inside the loop, which would otherwise
            // throw ConcurrentModificationException.
            for (PageOrientation failed : (HashSet<PageOrientation>)mFailedAdPageOrientations.clone()) {
                // getAdID is non-null here, since only ad orientations ever enter the failed set.
                if (failed.getPage().getAdID().equals(adID)) {
                    if (!failed.areThumbnailsProcessed()) {
                        // if the thumbnails were created, then there has been a processed ad page
                        Assertions.assertTrue(!mWaitingPageOrientations.contains(failed));
                        Assertions.assertTrue(mFailedAdPageOrientations.contains(failed));
                        mWaitingPageOrientations.add(failed);
                        mFailedAdPageOrientations.remove(failed);
                        mTotalProcessedPageOrientations--;
                    }
                }
            }
            for (PageOrientation pageOrientation : mWaitingPageOrientations) {
                if (pageOrientation.getPage().getAdID() != null && pageOrientation.getPage().getAdID().equals(adID) && !pageOrientation.getPage().isAdLoaded()) {
                    pageOrientation.getPage().setAdLoaded(true);
                }
            }
        } else {
            // Cloned for the same reason: matching entries are removed from the list being
            // scanned.
            for (PageOrientation pageOrientation : (ArrayList<PageOrientation>)mWaitingPageOrientations.clone()) {
                if (pageOrientation.getPage().getAdID() != null && pageOrientation.getPage().getAdID().equals(adID)) {
                    Assertions.assertTrue(mWaitingPageOrientations.contains(pageOrientation));
                    Assertions.assertTrue(!mFailedAdPageOrientations.contains(pageOrientation));
                    mFailedAdPageOrientations.add(pageOrientation);
                    mWaitingPageOrientations.remove(pageOrientation);
                    mTotalProcessedPageOrientations++;
                }
            }
        }

        startProcessablePageOrientations();
        checkIsIssueReadyToBeOpened();
        checkForFinish();
    }

    /**
     * Calls didFinish once nothing is pending; didFinish itself guards against running twice.
     */
    private void checkForFinish() {
        Assertions.assertNotMainThread();
        if (isDone()) {
            didFinish();
        }
    }

    /**
     * Done means no outstanding operation, no orientation waiting for files, thumbnails or links,
     * and ad loading finished.
     */
    private boolean isDone() {
        boolean didFinish = (mOperations == null || mOperations.isEmpty()) &&
            mWaitingPageOrientations.isEmpty() &&
                mWaitingPrerenderedThumbnails.isEmpty() &&
            mAdsHaveBeenLoaded &&
            mWaitingLinkPageOrientations.isEmpty();
        return didFinish;
    }

    /**
     * Touched only on the executor; it makes didFinish run once even though several paths reach
     * it.
     */
    private boolean mDidFinish = false;

    private void didFinish() {
        if (mDidFinish) {
            return;
        }
        mDidFinish = true;

        // Handler posts run in order, so a ready-to-open notice sent here reaches the listener
        // before the 100% progress and before success.
        checkIsIssueReadyToBeOpened();

        notifyOfProgress(1.0f);

        // The final JSON is built on the callback thread after flagging mandatory pages processed,
        // then handed back to the executor.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }
                mIssue.setMandatoryPagesProcessed(true);

                JSONObject finalJsonObject;
                try {
                    finalJsonObject = mIssue.jsonRepresentation();
                } catch (final JSONException exception) {
                    Log.error(exception);
                    // The failure is routed back to the executor because failedWithError asserts
                    // it is not on the main thread.
                    mInternalExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            failedWithError(new Exception(exception));
                        }
                    });
                    return;
                }

                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        byte[] dataRepresentation = finalJsonObject.toString().getBytes();
                        succeededWithIssueDataRepresentation(mIssue, dataRepresentation);
                    }
                });
            }
        });
    }

    /**
     * Finishes with success only if the integrity check passes; a cancel during the check aborts
     * quietly. hasUnprocessedAdPages is true when at least one ad orientation ended in the failed
     * set.
     */
    private void succeededWithIssueDataRepresentation(Issue issue, byte[] issueDataRepresentation) {
        Assertions.assertNotMainThread();
        boolean assetsOK = assertIntegrity();
        if (mCancelled) {
            return;
        }
        if (!assetsOK) {
            return;
        }

        boolean hasUnprocessedAdPages = mFailedAdPageOrientations.size() > 0;

        mDone = true;

        notifyDidSucceed(issue, issueDataRepresentation, hasUnprocessedAdPages);
    }

    /**
     * Verifies each non-ad orientation: both processed flags set, thumbnails present unless
     * exempted, and every thumbnail file existing under the base path. The first problem fails the
     * issue and returns false; an unexpected exception is treated the same way.
     */
    private boolean assertIntegrity() {
        try {
            for (Page page : mIssue.getPages()) {
                if (mCancelled) {
                    return false;
                }
                for (PageOrientation currentOrientation : page.getPageOrientations()) {
                    // Ad pages are skipped whether or not their ad loaded.
                    if (page.isAdPage() || page.isAdPage() && !page.isAdLoaded()) {
                        continue;
                    }
                    if (!currentOrientation.isLargeImageProcessed()) {
                        failedWithError(new Exception("Large image not processed"));
                        return false;
                    }
                    if (!currentOrientation.areThumbnailsProcessed()) {
                        failedWithError(new Exception("Thumbnails not processed"));
                        return false;
                    }

                    // A portrait orientation on a spread that uses landscape layout for thumbnails
                    // may have an empty list; otherwise at least one thumbnail is required.
                    boolean allowed = false;
                    if (page.getSpread().getShouldUseLandscapeLayoutForThumbnails() && currentOrientation.getOrientation() == Orientation.PORTRAIT) {
                        allowed = true;
                    }
                    if (currentOrientation.getThumbnails().size() > 0) {
                        allowed = true;
                    }
                    if (!allowed) {
                        failedWithError(new Exception("Landscape thumbnails not processed"));
                        return false;
                    }
                    for (Thumbnail thumbnail : currentOrientation.getThumbnails()) {
                        if (thumbnail.getFileReference().getFilePath() == null) {
                            failedWithError(new Exception("Thumbnail doesn't have file path"));
                            return false;
                        }
                        // Thumbnail paths are resolved relative to the issue base path.
                        File absolutePath = new File(mIssueBasePath, thumbnail.getFileReference().getFilePath());
                        if (!absolutePath.exists()) {
                            failedWithError(new Exception("Thumbnail file doesn't exist: " + absolutePath.getAbsolutePath()));
                            return false;
                        }
                    }

                }
            }
        } catch (Exception exception) {
            Log.error("unexpected error from assertIntegrity", exception);
            failedWithError(new Exception(exception));
            return false;
        }
        return true;
    }

    /**
     * Ends processing with a failure. Setting mDone makes later public calls and operation
     * callbacks return early; outstanding operations and ad loading are cancelled before the
     * failure is posted.
     */
    private void failedWithError(Exception exception) {
        Assertions.assertNotMainThread();

        if (mCancelled) {
            return;
        }

        mDone = true;
        cancelOperationsAndAdLoading();
        notifyFailedWithError(exception);
    }

    /**
     * mAdLoader is cleared first on the executor, so callbacks already queued see the mismatch and
     * are dropped. Detaching and cancelling run on the callback thread, where loading was started.
     */
    private void cancelOperationsAndAdLoading() {
        AdLoader adLoader = mAdLoader;
        if (adLoader != null) {
            mAdLoader = null;
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    adLoader.setListener(null);
                    adLoader.cancel();
                }
            });
        }

        // Cancelling each operation and clearing the list means their later callbacks find nothing
        // to remove.
        if (mOperations != null && !mOperations.isEmpty()) {
            for (Operation operation : mOperations) {
                operation.cancel();
            }
            mOperations.clear();
        }
    }

    /**
     * Removes the finished operation, counts its orientation, then rechecks readiness. It finishes
     * when nothing is left, and otherwise checkpoints progress to disk.
     */
    @Override
    public void operationDidFinish(final Operation operation, final Object output) {
        if (mCancelled || mDone) {
            return;
        }

        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }
                mOperations.remove(operation);
                mTotalProcessedPageOrientations++;
                checkIsIssueReadyToBeOpened();

                // The denominator is at least one here, since operations exist only for
                // orientations from the initial waiting list; for example 3 of 12 logs 25%.
                Log.debug("Processing progress (all page orientations): " + mTotalProcessedPageOrientations + "/" + mTotalUnprocessedPageOrientations + " (" + (int)(((float)mTotalProcessedPageOrientations * 100) / mTotalUnprocessedPageOrientations) + "%)");

                checkForFinish();
                // Checkpointing is skipped once done, because didFinish produces the final JSON
                // instead.
                if (!isDone()) {
                    writePartialJSONToDisk();
                }
            }
        });
    }

    @Override
    public void operationDidFailWithError(final Operation operation, final Exception error) {
        if (mCancelled || mDone) {
            return;
        }

        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }
                mOperations.remove(operation);
                mTotalProcessedPageOrientations++;
                // A required operation's failure fails the whole issue; an optional one just
                // counts as processed and the checks continue.
                if (operation.isRequired()) {
                    failedWithError(error);
                } else {
                    checkIsIssueReadyToBeOpened();
                    checkForFinish();
                }
            }
        });
    }

    /**
     * Deletes the partial manifest from the caller's thread; does nothing after cancel or once
     * done.
     */
    public void removeTempFiles() {
        if (mCancelled || mDone) {
            return;
        }

        if (mPartialIssueJSONPath != null) {
            mPartialIssueJSONPath.delete();
        }
    }

    public boolean hasBegunProcessing() {
        return mHasBegun;
    }

    /**
     * Stops processing for good: no callback is delivered afterwards. Operations and ad loading
     * are cancelled on the internal executor.
     */
    public void cancel() {
        // The flag is set synchronously so every queued executor task and posted notification sees
        // it; the cancellation itself runs on the executor to serialize with other state changes.
        if (mCancelled) {
            return;
        }
        mCancelled = true;
        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                cancelOperationsAndAdLoading();
            }
        });
    }

    /**
     * Becomes true once beginProcessing's executor task has loaded the issue.
     */
    private boolean isReadyForProcessing() {
        return mIssue != null;
    }

    /**
     * Like every notify helper, this rechecks shouldNotNotify when the posted runnable runs, so a
     * cancel between posting and delivery suppresses the callback.
     */
    private void notifyOfProgress(final float progressPercentage) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorProcessingProgress(IssueProcessor.this, progressPercentage);
            }
        });
    }

    private void notifyDidSucceed(final Issue issue, final byte[] issueDataRepresentation, final boolean hasUnprocessedAdPages) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorSuccess(IssueProcessor.this, issue, issueDataRepresentation, hasUnprocessedAdPages);
            }
        });
    }

    private void notifyFailedWithError(final Exception error) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorFailure(IssueProcessor.this, error);
            }
        });
    }

    private void notifyIssueIsReadyToBeOpened(final Issue issue) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }
                mListener.onIssueReadyToBeOpened(IssueProcessor.this, issue);
            }
        });
    }

    private void notifyOfAdDownloadProgress(final long downloadedBytes, final long totalBytesExpected) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorAdDownloadProgress(IssueProcessor.this, downloadedBytes, totalBytesExpected);
            }
        });
    }

    private void notifyOfAdDownloadFinished() {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorAdDownloadFinish(IssueProcessor.this);
            }
        });
    }

    /**
     * Flags the issue, records that the notice was sent so checkIsIssueReadyToBeOpened stops here
     * afterwards, tells the rule engine the issue's mandatory pages are processed, and posts the
     * notice.
     */
    private void issueIsReadyToBeOpened() {
        mIssue.setMandatoryPagesProcessed(true);
        mHasNotifiedDelegateOfIssueReadyToBeOpened = true;
        mRuleEngine.mandatoryPagesProcessed(mIssue.getID());
        notifyIssueIsReadyToBeOpened(mIssue);
    }

    /**
     * Notifications posted while no listener is set are dropped, not queued for later.
     */
    private boolean shouldNotNotify() {
        return mCancelled || mListener == null;
    }

    /**
     * Bound to the looper of the constructing thread; every listener call and the AdLoader start
     * and cancel run there.
     */
    private Handler mCallbackHandler;
    /**
     * A single thread runs tasks one at a time in submission order, so the waiting lists and
     * counters it touches need no locks.
     */
    private Executor mInternalExecutor;
    private Listener mListener;
    private AdLoader mAdLoader;
    private final AdManager mAdManager;

    private final RuleEngine mRuleEngine;
    /**
     * Operations queued on the rule engine and not yet reported back; isDone waits for it to
     * empty.
     */
    private ArrayList<Operation> mOperations;
    /**
     * Source read by beginProcessing, target of the checkpoints, and the file removeTempFiles
     * deletes.
     */
    private final File mPartialIssueJSONPath;
    private final File mIssueBasePath;
    private final File mAdsContainerDir;
    private boolean mHasBegun;
    private Issue mIssue;
    /**
     * The waiting lists and the failed set are null until gatherPageOrientations creates them.
     */
    private ArrayList<PageOrientation> mWaitingPageOrientations;
    private ArrayList<PageOrientation> mWaitingPrerenderedThumbnails;
    private ArrayList<PageOrientation> mWaitingLinkPageOrientations;
    private HashSet<PageOrientation> mFailedAdPageOrientations;
    // "processed" refers to both "succeeded processing" and "ad page failed"
    private int mTotalUnprocessedPageOrientations;
    /**
     * Goes down again when a failed ad later loads and its orientations return to waiting.
     */
    private int mTotalProcessedPageOrientations;

    /**
     * True once the AdLoader reported finished, or immediately when the issue lists no ads.
     */
    private boolean mAdsHaveBeenLoaded;

    private boolean mAllFilesHaveBeenAdded;

    /**
     * Volatile because these flags are written on caller or executor threads and read on the
     * executor and the callback thread.
     */
    private volatile boolean mCancelled;
    private volatile boolean mDone;

    /**
     * Null when nothing needed processing at gather time.
     */
    private ArrayList<PageOrientation> mRequiredProcessedPageOrientations;
    private int mProcessedRequiredPageOrientationsCount;
    private boolean mHasNotifiedDelegateOfIssueReadyToBeOpened;
    /**
     * Paths relative to the issue base path; mutated only on the executor. Lookups are linear
     * contains calls.
     */
    private ArrayList<String> mFilesReadyForProcessing;
    private CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;

    /**
     * Must be constructed on a thread that has a Looper, since the callback Handler is built from
     * Looper.myLooper(). The information file is the partial issue manifest.
     */
    public IssueProcessor(AdManager adManager, File information, File issueContentBasePath,
        File adsContainerDir, RuleEngine ruleEngine, CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener) {
        mAdManager = adManager;
        mPartialIssueJSONPath = information;
        mIssueBasePath = issueContentBasePath;
        mRuleEngine = ruleEngine;
        mAdsContainerDir = adsContainerDir;
        mCallbackHandler = new Handler(Looper.myLooper());
        mInternalExecutor = Executors.newSingleThreadExecutor();
        mFilesReadyForProcessing = new ArrayList<String>();
        mOperations = new ArrayList<Operation>();
        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
    }

    /**
     * Should be set before beginProcessing, because notifications that run while no listener is
     * set are dropped.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

}
