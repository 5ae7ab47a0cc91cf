/*
 * Loads ads into container directories and removes them, keeping their state in AdStates and
 * reporting progress through AdManager callbacks. loadAd runs on the main thread and chooses one
 * of three paths: copy an ad that already has the same URL, defer the copy while that URL is still
 * downloading, or download the package through the download queue. Unzipping, copying and file
 * deletion run in order on one background HandlerThread, and their results are posted back to the
 * main thread, where AdStates requires its calls. After a download or copy completes,
 * checkForDeferredAds starts at most one waiting copy.
 */
package fi.selbenix.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.extraction.Unzip;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class AdOperations {
    private final AdManager mAdManager;
    private final AdStates mAdStates;
    private final Handler mBackgroundThreadHandler;
    /**
     * Copy-on-write because entries are added on the main thread, removed on the background thread
     * and read by whichever thread calls deleteContainer. Duplicates are kept: List.remove(Object)
     * drops only one occurrence, so a directory used by two queued copies stays blocked until both
     * finish.
     */
    private final List<File> mBlockingContainerDirs = new CopyOnWriteArrayList<>();
    /**
     * Plain list used in first-in, first-out order; it is touched only from code that runs on the
     * main thread.
     */
    private final List<Ad> mDeferredCopyAds = new ArrayList<>();
    private final IUrlDownloadQueue mDownloadQueue;
    private final Handler mMainThreadHandler;

    public AdOperations(AdManager adManager, AdStates adStates, IUrlDownloadQueue downloadQueue) {
        mAdManager = adManager;
        HandlerThread backgroundThread = new HandlerThread("fi.selbenix.ads.adoperations");
        backgroundThread.start();
        mBackgroundThreadHandler = new Handler(backgroundThread.getLooper());
        // setThreadPriority(int) changes the calling thread, so it is posted to run on the
        // background thread itself, as the first message ahead of any work.
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            }
        });
        mAdStates = adStates;
        mDownloadQueue = downloadQueue;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Called on the main thread after a download passes its checks. Unzipping moves to the
     * background thread, and the outcome comes back to the main thread.
     */
    private void adDownloaded(final Ad ad, final URLDownload download) {
        Log.debug("Downloaded file with length: " + download.getReceivedTotalLength());
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final File zipFile = download.getDestinationFile();
                if (zipFile == null) {
                    Log.error("Destination file is null!");
                    // Returns without posting any result to the main thread, so no load callback
                    // follows for this ad.
                    return;
                }
                final boolean unzipped = unzipAd(zipFile, ad);
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Setting EXISTS also registers the ad with the disk mapper in
                        // AdStates.setState. removeAd in the failure branch marks the entry
                        // DELETED and does not remove it from the map.
                        if (unzipped) {
                            mAdStates.setState(Ad.State.EXISTS, ad.getIdentifier(), ad.getContainerDir());
                            mAdManager.postOnLoaded(ad.getIdentifier(), ad.getContainerDir());
                        } else {
                            Log.error("Unzip failed for ad '" + ad + "'.");
                            mAdStates.removeAd(ad.getIdentifier(), ad.getContainerDir());
                            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
                        }
                        // The source URL is no longer DOWNLOADING, so a copy waiting on it can now
                        // go ahead.
                        checkForDeferredAds();
                    }
                });
            }
        });
    }

    /**
     * Compares by identity. The check also succeeds when the stored entry is a different Ad
     * object: after a URL change, loadAd stores a new object under the same key, so callbacks
     * still running for the old object see it as deleted.
     */
    private boolean adHasBeenDeleted(Ad ad) {
        final Ad existingAd = mAdStates.getAd(ad.getIdentifier(), ad.getContainerDir());
        return existingAd == null || existingAd != ad || existingAd.getState() == Ad.State.DELETED;
    }

    private boolean cancelDownloadIfNeeded(URLDownload download, Ad ad) {
        if (adHasBeenDeleted(ad)) {
            Log.debug("Ad no longer exists.");
            download.cancel();
            return true;
        }
        return false;
    }

    /**
     * Skips deleted entries recursively until it finds a live one or the list is empty, and starts
     * at most one live entry per call. The public loadAd re-checks the source: if it is still
     * downloading, the ad is deferred again; otherwise it is copied, or it takes the download path
     * when no source is found.
     */
    private void checkForDeferredAds() {
        if (mDeferredCopyAds.size() == 0) {
            return;
        }
        Log.debug("Deferred ads exist.");
        final Ad ad = mDeferredCopyAds.remove(0);
        if (adHasBeenDeleted(ad)) {
            checkForDeferredAds();
            return;
        }
        loadAd(ad);
    }

    /**
     * Runs on the main thread. The copy runs on the background thread, and the result is applied
     * on the main thread.
     */
    private void copyExistingAd(final Ad adToCopy, final Ad newAd) {
        // Marks the source container as busy so deleteContainer waits until the copy is done. One
        // mark is added here on the main thread for each queued copy and removed on the background
        // thread once that copy returns.
        mBlockingContainerDirs.add(adToCopy.getContainerDir());
        Log.debug("Copying ad '" + adToCopy.getIdentifier() + "' to '" + newAd.getIdentifier() + "'...");
        mAdStates.setState(Ad.State.COPYING, newAd.getIdentifier(), newAd.getContainerDir());
        mAdManager.postOnLocalCopyStarted(newAd.getIdentifier(), newAd.getContainerDir());
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean succeeded = performAdCopy(adToCopy, newAd);
                // Cleared as soon as the files are copied, before the main-thread result runs, so
                // deleteContainer can go ahead while state updates are still pending.
                mBlockingContainerDirs.remove(adToCopy.getContainerDir());
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the target was deleted or replaced during the copy, its result is
                        // dropped without callbacks, but the deferred queue still advances.
                        if (adHasBeenDeleted(newAd)) {
                            checkForDeferredAds();
                            return;
                        }
                        if (succeeded) {
                            mAdStates.setState(Ad.State.EXISTS, newAd.getIdentifier(), newAd.getContainerDir());
                            mAdManager.postOnLoaded(newAd.getIdentifier(), newAd.getContainerDir());
                        } else {
                            Log.error("Local copy failed for ad '" + newAd + "'.");
                            // Unlike a failed download, which marks the entry DELETED, a failed
                            // copy keeps the entry with state NEW.
                            mAdStates.setState(Ad.State.NEW, newAd.getIdentifier(), newAd.getContainerDir());
                            mAdManager.postOnLoadFailed(newAd.getIdentifier(), newAd.getContainerDir());
                        }
                        checkForDeferredAds();
                    }
                });
            }
        });
    }

    /**
     * AdStates.add puts into a HashMap, so this replaces any ad with the same identifier in that
     * container.
     */
    private Ad createNewAd(String identifier, URL remoteURL, long byteSize, File containerDir) {
        Ad ad = new Ad(identifier, remoteURL, containerDir, mAdManager);
        ad.setByteSize(byteSize);
        mAdStates.add(ad);
        return ad;
    }

    private void downloadAd(final Ad ad) {
        // Set before anything else, so a loadAd for the same URL that arrives during the download
        // is deferred rather than copied.
        mAdStates.setState(Ad.State.DOWNLOADING, ad.getIdentifier(), ad.getContainerDir());
        final File tempDir = ad.getTempDir();
        if (!tempDir.exists()) {
            if (!tempDir.mkdirs()) {
                Log.error("Could not create temp directory: " + tempDir.getAbsolutePath());
                mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
                // Posts a load failure and returns without queuing a download or advancing the
                // deferred queue.
                return;
            }
        }
        final File destinationFile = new File(ad.getTempDir(), ad.getIdentifier() + ".zip");

        final URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToFile(ad.getRemoteURL(), destinationFile);
        download.setListener(new URLDownload.Listener() {
            // Each download has its own listener, so this flag ensures only one completion is
            // processed for this ad.
            private boolean mDownloadCompleted = false;

            @Override
            public void onCompletion(URLDownload d, boolean success, Exception exception) {
                // Handle only the first completion callback.
                if (mDownloadCompleted) {
                    return;
                }
                mDownloadCompleted = true;
                onAdDownloadCompletion(d, success, ad);
            }

            @Override
            public void onDownloadProgress(URLDownload d) {
                onAdDownloadProgress(d, ad);
            }

            @Override
            public void onStart(URLDownload d) {
                onAdDownloadStart(d, ad);
            }
        });
        mDownloadQueue.queueDownload(download);
    }

    /**
     * Runs on the main thread. A deleted ad's package is removed first, and then the load is
     * reported as a failure.
     */
    private void onAdDownloadCompletion(URLDownload download, boolean success, Ad ad) {
        Assertions.assertMainThread();
        final boolean deleted = adHasBeenDeleted(ad);
        if (deleted) {
            Log.debug("Ad no longer exists.");
            final File zipFile = download.getDestinationFile();
            if (zipFile == null || !zipFile.delete()) {
                Log.warn("Could not delete ad package.");
            }
        }
        // A byteSize of zero or less means the size is unknown, so any length passes. With
        // byteSize 5000, a received length of 4999 fails the load.
        boolean fileOK = ad.getByteSize() <= 0L || download.getReceivedTotalLength() == ad.getByteSize();
        boolean httpStatusOK = download.getHttpStatusCode() == 200 ||
                download.getHttpStatusCode() == 206; // 206 Partial Content
        if (success && httpStatusOK && fileOK && !deleted) {
            adDownloaded(ad, download);
        } else {
            Log.error("Download from URL '" + download.getURL() + "' failed for ad '" + ad + "'.");
            // Skipped for deleted ads because removeAd looks up by key: the key may now hold a
            // replacement object, which must not be marked DELETED.
            if (!deleted) {
                mAdStates.removeAd(ad.getIdentifier(), ad.getContainerDir());
            }
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            checkForDeferredAds();
        }
    }

    private void onAdDownloadProgress(URLDownload download, Ad ad) {
        Assertions.assertMainThread();
        if (cancelDownloadIfNeeded(download, ad)) {
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            return;
        }
        // The ad's declared size wins over the server's. With byteSize 2048, 2048 is reported;
        // with byteSize 0 and a server length of 0, -1 is reported.
        long expectedTotalContentLength = ad.getByteSize();
        if (expectedTotalContentLength <= 0) {
            expectedTotalContentLength = download.getExpectedTotalContentLength();
        }
        // An unknown size is reported as -1.
        if (expectedTotalContentLength <= 0) {
            expectedTotalContentLength = -1;
        }
        mAdManager.postOnDownloadProgress(ad.getIdentifier(), ad.getContainerDir(), download.getReceivedTotalLength(), expectedTotalContentLength);
    }

    private void onAdDownloadStart(URLDownload download, Ad ad) {
        Assertions.assertMainThread();
        if (cancelDownloadIfNeeded(download, ad)) {
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            return;
        }
        mAdManager.postOnDownloadStarted(ad.getIdentifier(), ad.getContainerDir());
    }

    /**
     * Static and background-only. On failure it tries to remove the partial target so that no
     * half-copied directory stays under the new ad.
     */
    private static boolean performAdCopy(Ad ad, Ad targetAd) {
        Assertions.assertNotMainThread();
        boolean success = true;
        if (!Helpers.copyDirectory(ad.getDir(), targetAd.getDir())) {
            Log.error("Error while copying '" + ad.getDir().getPath() + "' to '" + targetAd.getDir().getPath() + "', deleting target.");
            if (!Helpers.deleteDirectory(targetAd.getDir())) {
                Log.error("Could not delete '" + targetAd.getDir().getPath() + "'.");
            }
            success = false;
        }
        return success;
    }

    private void performDeleteAd(final String identifier, final File containerDir) {
        Log.debug("Deleting ad '" + identifier + "' from container: " + containerDir.getPath());
        // State changes at once on the calling thread, so in-flight callbacks see the ad as
        // deleted. The file removal is queued on the same background thread as unzipping, so it
        // runs before any unzip queued after it.
        mAdStates.removeAd(identifier, containerDir);
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same path that unzipAd moves a finished ad into: container directory plus
                // identifier.
                final File dir = new File(containerDir, identifier);
                if (!dir.exists()) {
                    Log.warn("No ad with identifier '" + identifier + "' found in container: " + containerDir.getPath());
                    return;
                }
                if (Helpers.deleteDirectory(dir)) {
                    Log.debug("Ad '" + identifier + "' deleted.");
                } else {
                    Log.error("Could not delete " + dir.getPath());
                }
            }
        });
    }

    /**
     * Extracts to tempDir/identifier, deletes the zip, copies MRAID into the temp dir, clears any
     * old target and renames the extracted directory into place. Only extraction, parent creation
     * or rename failures return false; the other failures are only logged.
     */
    private boolean unzipAd(File zipFile, Ad ad) {
        Assertions.assertNotMainThread();
        // Unzip to temp directory first:
        final File extractedDir = new File(ad.getTempDir(), ad.getIdentifier());
        Unzip unzip = new Unzip();
        if (unzip.extract(zipFile, extractedDir) == false) {
            Log.error("Unzipping of ad failed: " + zipFile);
            return false;
        }
        if (!zipFile.delete()) {
            Log.error("Could not delete file: " + zipFile.getName());
        }

        // Add mraid scripts
        if (!mAdManager.copyMraid(ad.getIdentifier(), ad.getTempDir())) {
            Log.error("Could not copy MRAID to " + ad.getTempDir().getPath());
        }

        // Move from temp dir to target dir:
        final File adDirectory = new File(ad.getContainerDir(), ad.getIdentifier());
        if (adDirectory.exists()) {
            Log.debug("Ad directory already exists, deleting.");
            boolean success = Helpers.deleteDirectory(adDirectory);
            if (!success) {
                Log.error("Could not delete directory: " + adDirectory.getName());
                // Continue anyway...
            }
        }
        if (!adDirectory.getParentFile().exists()) {
            Log.debug("trying to rename to dir where parent dir does not exist, creating: " + adDirectory.getParentFile());
            boolean created = adDirectory.getParentFile().mkdirs();
            if (created == false) {
                Log.error("Could not create parent dir.");
                return false;
            }
        }
        // renameTo moves the directory without copying files, so the extracted files land in the
        // container in one step.
        boolean success = extractedDir.renameTo(adDirectory);
        if (success == false) {
            Log.error("Could not move ad from temp to container, failed to rename directory: " + extractedDir + " to: " + adDirectory);
            return false;
        }
        return true;
    }

    /**
     * Drops every container whose directory is missing, and marks DELETED each EXISTS ad that
     * lacks its directory or local index file.
     */
    private void verifyAllAds() {
        Log.error("Ad state mismatch! Verifying all ad states. This has likely happened because a container directory has been deleted without calling deleteContainer().");
        mAdStates.verifyAllAds();
    }

    /**
     * Blocks the calling thread, polling every 100 ms, while a copy from this container is queued
     * or running. An interrupt is logged and the wait goes on.
     */
    private void waitUntilContainerIsFree(final File containerDir) {
        // File.equals compares pathnames, not the files they denote, so a different spelling of
        // the same directory (relative instead of absolute, say) is not waited for.
        while (mBlockingContainerDirs.contains(containerDir)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.error(e);
            }
        }
    }

    public void deleteAd(String identifier, File containerDir) {
        Assertions.assertMainThread();
        performDeleteAd(identifier, containerDir);
    }

    /**
     * Has no thread check of its own, but AdStates.removeContainer requires the main thread, so
     * this blocks the main thread while a copy runs. It only forgets the container's state and
     * disk-mapper entries; it deletes no files.
     */
    public void deleteContainer(File containerDir) {
        waitUntilContainerIsFree(containerDir);
        mAdStates.removeContainer(containerDir);
    }

    /**
     * Returns an ad only when its state is EXISTS and its directory is present. An EXISTS ad
     * without a directory triggers a full state check.
     */
    public Ad getAd(String identifier, File containerDir) {
        Assertions.assertMainThread();
        final Ad ad = mAdStates.getAd(identifier, containerDir);
        if (ad == null) {
            Log.debug("Ad does not exist.");
            return null;
        }
        if (ad.getState() != Ad.State.EXISTS) {
            Log.debug("Ad does not exist on disk yet or has been deleted.");
            return null;
        }
        if (!ad.getDir().exists()) {
            // Something's wrong, our local state is outdated.
            verifyAllAds();
            return null;
        }
        return ad;
    }

    public boolean isLoadingAd(String identifier, File containerDir) {
        // AdStates.getState asserts the main thread, so this method is main-thread-only too.
        Ad.State state = mAdStates.getState(identifier, containerDir);
        boolean isKnown = state != null;
        boolean isLoading = state == Ad.State.DOWNLOADING || state == Ad.State.COPYING;
        return isKnown && isLoading;
    }

    public void loadAd(String identifier, URL remoteURL, long byteSize, File containerDir) {
        Assertions.assertMainThread();
        Log.debug("Requesting load for ad '" + identifier + "', url '" + remoteURL + "', containerDir '" + containerDir.getAbsolutePath() + "'.");

        // An ad with the same URL under another identifier or container is copied;
        // otherwise the ad is downloaded unless it is already on disk or on its way there.
        Ad adToReturn;

        // Iterates HashMaps, so when several ads share the URL, which one becomes the copy source
        // is not defined.
        final Ad existingAdWithUrlOfNewAd = mAdStates.getExistingAdWithUrlIgnoringDetails(remoteURL, identifier, containerDir);

        // This branch posts no load-started callback; copyExistingAd posts local-copy-started
        // instead.
        if (existingAdWithUrlOfNewAd != null) {
            // Create new ad object in storage:
            Ad newAdObject = createNewAd(identifier, remoteURL, byteSize, containerDir);
            // Ad file already exists on disk (or will exist there soon).
            // Is it still downloading?
            if (existingAdWithUrlOfNewAd.getState() == Ad.State.DOWNLOADING) {
                // The ad is currently being downloaded, so wait.
                // Do the copy when the ad has been downloaded.
                Log.debug("Ad is still downloading, deferring copy.");
                // Started later by checkForDeferredAds once the source's download completes.
                mDeferredCopyAds.add(newAdObject);
            } else {
                // Ok, we can copy it over.
                copyExistingAd(existingAdWithUrlOfNewAd, newAdObject);
            }
        } else {
            // URL has not been downloaded yet:
            // Either ad object has not been created for the identifier and container, or the
            // identifier and container do exist in storage but the URL has changed.
            adToReturn = mAdStates.getAd(identifier, containerDir);
            if (adToReturn == null) {
                // We have not seen this identifier or container before.
                adToReturn = createNewAd(identifier, remoteURL, byteSize, containerDir);
            } else if (!adToReturn.getRemoteURL().equals(remoteURL)) {
                // Remote URL has changed, reset the ad with new URL.
                // Remove existing ad.
                Log.debug("URL for ad '" + identifier + "' has changed, deleting and re-downloading.");
                // Marks the old object DELETED before the new one takes its key, so callbacks from
                // the old download drop their results.
                performDeleteAd(identifier, containerDir);
                // Use a completely new ad container.
                adToReturn = createNewAd(identifier, remoteURL, byteSize, containerDir);
            }

            // Posted even when the ad is already loaded, so a load-started callback always comes
            // before load-finished on this path.
            mAdManager.postOnLoadStarted(adToReturn.getIdentifier(), adToReturn.getContainerDir());

            // Check if the ad exists on disk already (or will exist there because of another operation).
            if (adToReturn.isOrWillBeAvailableOnDisk()) {
                // An EXISTS ad with its directory present completes at once. Download or copy in
                // progress just waits for the running operation to report.
                if (adToReturn.getState() == Ad.State.EXISTS) {
                    // The ad exists on disk already:
                    if (adToReturn.getDir().exists()) {
                        // OK
                        mAdManager.postOnLoaded(adToReturn.getIdentifier(), adToReturn.getContainerDir());
                    } else {
                        // The ad is marked as existing in our state, but it does
                        // not exist on disk. Verify the state, and download.
                        verifyAllAds();
                        // verifyAllAds marks this same object DELETED because its directory is
                        // missing, and downloadAd then sets it to DOWNLOADING, which overrides
                        // that state.
                        downloadAd(adToReturn);
                    }
                } else {
                    Log.debug("Ad is already downloading or copying.");
                    // Do nothing.
                }
            } else {
                downloadAd(adToReturn);
            }
        }
    }

    /**
     * Used for deferred ads. It re-enters the public path, which stores a fresh Ad object under
     * the same identifier and container.
     */
    private void loadAd(Ad ad) {
        loadAd(ad.getIdentifier(), ad.getRemoteURL(), ad.getByteSize(), ad.getContainerDir());
    }
}
