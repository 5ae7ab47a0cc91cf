/*
 * Loads a set of ad packages into one container directory through the shared AdManager. Callers
 * call prepareForLoadingAds, queue ads, then call startLoading once; ads already loaded count as
 * done at once, ads already loading are not requested again, and the rest are started. A
 * persistent AdManager listener is registered only while loading. It passes on only events for
 * pending ads in this loader's directory and updates per-ad byte counts. When the last pending ad
 * ends, or on cancel, finish unregisters and reports.
 */
package fi.selbenix.maggio.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the ad packages of an issue into its ads container directory through the
 * {@link AdManager}: ads are queued, then loaded together; the listener hears of each ad, of the
 * total download progress and, once every queued ad has ended, of the finish. Must be started
 * and cancelled on the main thread, where the listener is called.
 */
public class AdLoader {

    public interface Listener {
        void onAdLoadFailed(AdLoader adLoader, String adID);

        void onAdLoaded(AdLoader adLoader, String adID);

        void onDownloadProgress(AdLoader adLoader, long totalBytesReceived, long totalBytesExpected);

        void onFinished(AdLoader adLoader, boolean cancelled);
    }

    /**
     * Byte counts of one queued ad; bytesReceived grows with progress events and is set to
     * byteSize for ads found already loaded.
     */
    private static class QueuedAd {
        final URL packageURL;
        final long byteSize;
        long bytesReceived;

        QueuedAd(URL packageURL, long byteSize) {
            this.packageURL = packageURL;
            this.byteSize = byteSize;
        }
    }

    private final AdManager mAdManager;
    /**
     * Insertion-ordered; queuing an identifier again replaces its entry, so each ad is loaded
     * once.
     */
    private final Map<String, QueuedAd> mQueuedAds = new LinkedHashMap<>();
    /**
     * Identifiers not yet ended; emptying it triggers finish.
     */
    private final List<String> mPendingAds = new ArrayList<>();
    private File mContainerDir;
    private Listener mListener;
    private boolean mStarted;
    private boolean mFinished;

    private final AdManager.PersistentListener mPersistentListener = new AdManager.PersistentListener() {
        @Override
        public void onLoadFailed(String identifier, File containerDir) {
            if (isOurs(identifier, containerDir)) {
                adEnded(identifier, false);
            }
        }

        @Override
        public void onLoaded(String identifier, File containerDir) {
            if (isOurs(identifier, containerDir)) {
                adEnded(identifier, true);
            }
        }

        @Override
        public void onDownloadProgress(String identifier, File containerDir, long downloaded, long total) {
            if (!isOurs(identifier, containerDir)) {
                return;
            }
            // isOurs has confirmed the identifier is pending, and every pending identifier came
            // from mQueuedAds' keys, so this get finds an entry.
            mQueuedAds.get(identifier).bytesReceived = downloaded;
            notifyProgress();
        }
    };

    public AdLoader(AdManager adManager) {
        mAdManager = adManager;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Creates the container directory when missing; throws when it can't be created.
     */
    public void prepareForLoadingAds(File containerDir) {
        // An existing directory is used as is; mkdirs also creates missing parent directories.
        if (!containerDir.exists() && !containerDir.mkdirs()) {
            throw new IllegalStateException("unable to create ads container directory: " + containerDir);
        }
        mContainerDir = containerDir;
    }

    public void queueAd(String identifier, URL packageURL, long byteSize) {
        mQueuedAds.put(identifier, new QueuedAd(packageURL, byteSize));
    }

    public void startLoading() {
        Assertions.assertMainThread();
        // Later calls are ignored, so the pending list is filled only once.
        if (mStarted) {
            return;
        }
        mStarted = true;
        mPendingAds.addAll(mQueuedAds.keySet());
        // With nothing queued, the listener gets onFinished(false) without any AdManager call.
        if (mPendingAds.isEmpty()) {
            finish(false);
            return;
        }

        // Registered before any load is started, so events from loads started in the loop are not
        // missed.
        mAdManager.addPersistentListener(mPersistentListener);
        // Iterates over a copy, so ads queued from a listener callback don't disturb the loop; the
        // HashMap copy doesn't keep queue order.
        for (Map.Entry<String, QueuedAd> entry : new HashMap<>(mQueuedAds).entrySet()) {
            String identifier = entry.getKey();
            // A listener callback made inside this loop may have cancelled, or the last ad may
            // have ended; then no more loads are started.
            if (mFinished) {
                return;
            }
            // An ad already on disk ends at once as loaded, with its full size counted as
            // received.
            if (mAdManager.hasLoadedAd(identifier, mContainerDir)) {
                entry.getValue().bytesReceived = entry.getValue().byteSize;
                adEnded(identifier, true);
            } else if (!mAdManager.isLoadingAd(identifier, mContainerDir)) {
                mAdManager.loadAd(identifier, entry.getValue().packageURL, entry.getValue().byteSize, mContainerDir);
            }
        }
    }

    public void cancel() {
        Assertions.assertMainThread();
        if (mFinished) {
            return;
        }
        finish(true);
    }

    private boolean isOurs(String identifier, File containerDir) {
        // The directory check keeps apart loaders that load the same ad identifier into different
        // directories.
        return !mFinished && mPendingAds.contains(identifier) && mContainerDir.equals(containerDir);
    }

    /**
     * Failed ads also count as ended: with two pending ads where one fails and one loads, the
     * listener hears onAdLoadFailed, onAdLoaded, then onFinished(false).
     */
    private void adEnded(String identifier, boolean loaded) {
        mPendingAds.remove(identifier);
        Log.debug("Ad " + identifier + (loaded ? " loaded" : " failed to load"));
        if (mListener != null) {
            if (loaded) {
                mListener.onAdLoaded(this, identifier);
            } else {
                mListener.onAdLoadFailed(this, identifier);
            }
        }
        if (mPendingAds.isEmpty()) {
            finish(false);
        }
    }

    /**
     * Sums over all queued ads, finished ones included: ad A of 100 bytes already loaded and ad B
     * at 150 of 300 gives 250 of 400.
     */
    private void notifyProgress() {
        long received = 0;
        long expected = 0;
        for (QueuedAd ad : mQueuedAds.values()) {
            received += ad.bytesReceived;
            expected += ad.byteSize;
        }
        if (mListener != null) {
            mListener.onDownloadProgress(this, received, expected);
        }
    }

    private void finish(boolean cancelled) {
        // Set first, so isOurs rejects any later AdManager event and cancel becomes a no-op.
        mFinished = true;
        mAdManager.removePersistentListener(mPersistentListener);
        if (mListener != null) {
            mListener.onFinished(this, cancelled);
        }
    }
}
