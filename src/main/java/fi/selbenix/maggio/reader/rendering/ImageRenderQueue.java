/*
 * Schedules page-image renders and hands the results to listeners, merging duplicate requests and
 * caching outputs. A public renderImage call first clamps the requested size on a private
 * background thread, since that can read the image file. It then returns to the main thread to
 * choose a tile divider and answer from the memory cache, join a pending job, or create an
 * ImageRenderJob and submit an ImageRenderOperation to the RuleEngine. Completion callbacks from
 * the engine are reposted to the main thread, where the result is cached, the job is dropped from
 * mJobs and each still-live listener is called.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ReferenceCount;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.util.ExtendedFormatsBitmapUtils;
import fi.selbenix.maggio.reader.util.ImagePurpose;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageRenderQueue implements Operation.Listener {
    /**
     * Per-request state shared between the queue and its operation. The operation reads imageCache
     * and legacyTileSizeDivider from it, and the queue uses cacheKey, listeners and isCancelled
     * when the operation completes. Listeners are held weakly, so a pending job does not keep them
     * reachable.
     */
    public static class ImageRenderJob {
        public PageOrientation pageOrientation;
        public int width;
        public int height;
        public ArrayList<WeakReference<RenderListener>> listeners;
        public int imagePurpose;
        public Operation operation;
        public boolean isCancelled;
        public String cacheKey;
        public ImageCache imageCache;
        public int legacyTileSizeDivider;
    }

    private RuleEngine mRuleEngine;
    /**
     * Jobs that were submitted and have not yet finished or been cancelled; used to merge
     * identical requests.
     */
    private ArrayList<ImageRenderJob> mJobs;
    private Handler mBackgroundThreadHandler;
    private Handler mMainThreadHandler;

    public ImageRenderQueue(RuleEngine ruleEngine) {
        this(ruleEngine, null);
    }

    public ImageRenderQueue(RuleEngine ruleEngine, ImageCache renderQueueCache) {
        super();

        mRuleEngine = ruleEngine;
        mJobs = new ArrayList<ImageRenderQueue.ImageRenderJob>();

        // Named after this queue's toString; it runs only the size checks posted by renderImage.
        HandlerThread backgroundThread = new HandlerThread(toString());
        backgroundThread.start();
        mBackgroundThreadHandler = new Handler(backgroundThread.getLooper());
        mMainThreadHandler = AndroidVersionUtils.mainLooperHandler();
    }

    /**
     * Returns the requested size unless either dimension exceeds the source image, in which case
     * the whole image size is used. Requesting 2000x3000 from a 1500x2000 image gives 1500x2000,
     * and so does requesting 1000x3000. With no resolvable file, the page's maximum zoomed render
     * size serves as the limit. On an IOException the request is returned unchanged.
     */
    private IntSize checkImageSize(PageOrientation pageOrientation, IntSize size, boolean isThumbnail) {
        File image = resolveImageFile(pageOrientation, size.width, size.height, isThumbnail);
        IntSize imageSize;

        try {
            if (image == null) {
                imageSize = pageOrientation.getPage().maximumZoomedRenderSizeForOrientation(pageOrientation.getOrientation());
            } else {
                imageSize = ExtendedFormatsBitmapUtils.decodeSizeFromBitmapFile(image.getAbsolutePath());
            }
        } catch (IOException e) {
            Log.error(e);
            return size;
        }

        if (size.width > imageSize.width || size.height > imageSize.height) {
            size = imageSize;
        }

        return size;
    }

    public static ImageCache resolveImageCache(int imagePurpose) {
        int imageCacheId = resolveImageCacheId(imagePurpose);
        Maggio maggio = Maggio.getInstance();
        return maggio.getImageCache(imageCacheId);
    }

    /**
     * Thumbnail purposes map to cache 1 and all others to cache 2, so thumbnails and full-size
     * pages never share a cache.
     */
    public static int resolveImageCacheId(int imagePurpose) {
        int imageCacheId;
        if (ImagePurpose.isSizeThumbnail(imagePurpose)) {
            imageCacheId = 1;
        } else {
            imageCacheId = 2;
        }
        return imageCacheId;
    }

    /**
     * The page GUID is followed directly by the orientation number, then width, height and purpose
     * separated by colons: GUID abc, orientation 1, 800x600 and purpose 2 give abc1:800:600:2.
     */
    public static String makeCacheKey(PageOrientation pageOrientation, int width, int height, int imagePurpose) {
        return pageOrientation.getPage().getGuid() + pageOrientation.getOrientation().toInt() + ":" + width + ":" + height + ":" + imagePurpose;
    }

    public static Bitmap drawBitmapScaled(String mdfPath, String bitmapStorePath, String textStorePath, String commonBitmapStorePath, int width, int height) {
        return MDFPageRenderer.renderPage(mdfPath, bitmapStorePath, textStorePath, commonBitmapStorePath, width, height);
    }

    public static Bitmap[] drawTiledBitmapScaled(String mdfPath, String bitmapStorePath, String textStorePath, String commonBitmapStorePath, int width, int height) {
        return MDFPageRenderer.renderTiledPage(mdfPath, bitmapStorePath, textStorePath, commonBitmapStorePath, width, height);
    }

    public static Bitmap drawBitmapScaled(Bitmap nativeBitmap, int newWidth, int newHeight, boolean filter) {
        return ImagePageRenderer.renderPage(nativeBitmap, newWidth, newHeight, filter);
    }

    /**
     * The job is attached as user info before the operation is handed to the rule engine.
     * ImageRenderOperation reads the cache and divider from it while running, and the completion
     * callbacks use it to find the job.
     */
    private void startJob(ImageRenderJob job) {
        if (Log.isVerbose()) {
            Log.verbose("startJob, width: " + job.width + ", height: " + job.height + ", imagePurpose: " + ImagePurpose.toString(job.imagePurpose) +
                ", pageIndex: " + job.pageOrientation.getPage().getIndexInIssue());
        }
        Operation renderOperation = new ImageRenderOperation(job.pageOrientation, job.width, job.height, job.imagePurpose);
        renderOperation.setListener(this);
        renderOperation.setUserInfo(job);
        job.operation = renderOperation;

        mRuleEngine.addOperation(renderOperation);
    }

    /**
     * Removes the given listener, and any listener already collected, from every pending job. A
     * job left with no listeners has its operation cancelled and is marked so its eventual
     * completion is discarded. Such jobs are dropped from mJobs only after the scan, so the list
     * is not changed while it is being iterated.
     */
    public void cancelRenderings(RenderListener listener) {
        ArrayList<ImageRenderJob> jobsToCancel = new ArrayList<ImageRenderJob>();
        for (ImageRenderJob job : mJobs) {
            for (int i=0; i < job.listeners.size(); i++) {
                WeakReference<RenderListener> jobListenerRef = job.listeners.get(i);
                RenderListener jobListener = jobListenerRef.get();
                if (jobListener == null || jobListener == listener) {
                    job.listeners.remove(jobListenerRef);
                    // Stepping back keeps the index on the element that shifted into the removed
                    // slot.
                    i--;
                    if (job.listeners.size() == 0) {
                        jobsToCancel.add(job);
                        job.operation.cancel();
                        job.isCancelled = true;
                        Log.info("Cancelling job " + job);
                    }
                }
            }
        }

        if (Log.isDebug()) {
            Log.debug("found " + jobsToCancel.size() + " jobs to be cancelled");
        }

        mJobs.removeAll(jobsToCancel);
    }

    private void renderImageWithCheckedSize(final RenderListener listener, final PageOrientation pageOrientation, final IntSize checkedSize, final int imagePurpose) {
        // Sizes are checked only once the canvas limits are known. An oversized legacy page then
        // renders as a 2x2 tile grid, while native render variants are rejected.
        if (MaggioGlobals.CANVAS.isInitialized() && !MaggioGlobals.CANVAS.isWithinMaxDimensions(checkedSize.width, checkedSize.height)) {
            if (pageOrientation.getPage().getIssue().isNativeRenderVariant()) {
                throw new IllegalStateException("m2017/m2021 variants are not supported in this device");
            } else {
                final int legacyTileSizeDivider = 2; // Size exceeds the canvas limits, split into smaller tiles.
                renderImage(listener, pageOrientation, checkedSize.width, checkedSize.height, imagePurpose, legacyTileSizeDivider);
            }
        } else {
            final int legacyTileSizeDivider = 1;
            renderImage(listener, pageOrientation, checkedSize.width, checkedSize.height, imagePurpose, legacyTileSizeDivider);
        }
    }

    /**
     * Asynchronous entry point. The listener is called later on the main thread, or not at all if
     * an exception such as an unsupported variant occurs, since that is only logged.
     */
    public void renderImage(final RenderListener listener, final PageOrientation pageOrientation, final IntSize uncheckedSize, final int imagePurpose) {
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() { // Executes on background thread
                // Runs on the background thread because the size check may decode the image file's
                // dimensions.
                final IntSize checkedSize = checkImageSize(pageOrientation, uncheckedSize, ImagePurpose.isSizeThumbnail(imagePurpose));

                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() { // Executed on main thread
                        try {
                            renderImageWithCheckedSize(listener, pageOrientation, checkedSize, imagePurpose);
                        } catch (Exception e) {
                            Log.error(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Called from the main-thread runnable, the same thread the completion callbacks use for
     * mJobs.
     */
    private void renderImage(RenderListener listener, PageOrientation pageOrientation, int width, int height, int imagePurpose, int legacyTileSizeDivider) {
        if (pageOrientation.getPage().getIssue().getIssueBasePath() == null) {
            throw new IllegalStateException("Issue must have base path");
        }

        if ((width <= 0) || (height <= 0)) {
            throw new UnsupportedOperationException("Width and height must be more than zero (" + width + ", " + height + ")");
        }

        int imageCacheId = resolveImageCacheId(imagePurpose);
        ImageCache imageCache = resolveImageCache(imagePurpose);

        String cacheKey = makeCacheKey(pageOrientation, width, height, imagePurpose);

        // A cache hit calls the listener synchronously with markRenderTime true and then releases
        // this reference, so it is held only for the duration of onRenderImage.
        ReferenceCount<TiledBitmap> cachedBitmap = imageCache.getBitmapFromMemCache(cacheKey);
        if (cachedBitmap != null) {
            listener.onRenderImage(pageOrientation, width, height, cachedBitmap, imagePurpose, true);
            cachedBitmap.release();
            imageCache.getStats().log(width, height, null, null, true, null);
        } else {
            // Check if this job is scheduled already
            for (ImageRenderJob job : mJobs) {
                // Jobs match only on the same PageOrientation instance and size; purpose and
                // divider are not compared. A second request that differs only in purpose
                // therefore joins the existing job.
                if (job.pageOrientation == pageOrientation && job.width == width && job.height == height) {
                    Log.debug("identical job already submitted");
                    for (WeakReference<RenderListener> jobListenerRef : job.listeners) {
                        RenderListener jobListener = jobListenerRef.get();
                        if (jobListener != null && jobListener == listener) { // Listener is already listening, nothing to do
                            return;
                        }
                    }

                    job.listeners.add(new WeakReference<RenderListener>(listener));
                    return;
                }
            }

            // Thumbnail renders require processed, non-null thumbnails because
            // resolveRelativeImageFilename picks one of them.
            if (ImagePurpose.isSizeThumbnail(imagePurpose) && (!pageOrientation.areThumbnailsProcessed() || pageOrientation.getThumbnails() == null)) {
                throw new IllegalStateException("Thumbnails must exist");
            }

            ImageRenderJob job = new ImageRenderJob();
            job.pageOrientation = pageOrientation;
            job.width = width;
            job.height = height;
            job.listeners = new ArrayList<WeakReference<RenderListener>>();
            job.listeners.add(new WeakReference<RenderListener>(listener));
            job.imagePurpose = imagePurpose;
            job.cacheKey = cacheKey;
            job.imageCache = imageCache;
            job.legacyTileSizeDivider = legacyTileSizeDivider;

            // The job is registered before it starts, so a request arriving before completion
            // joins it instead of starting a second render.
            mJobs.add(job);
            startJob(job);
        }

        if (Log.isDebug()) {
            Log.debug(imageCache.getStats().dumpToString());
        }
    }

    @Override
    public void operationDidFinish(final Operation operation, final Object result) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                TiledBitmap bitmap = (TiledBitmap) result;
                ImageRenderJob job = (ImageRenderJob) operation.getUserInfo();

                ImageCache imageCache = job.imageCache;
                String cacheKey = job.cacheKey;

                ReferenceCount<TiledBitmap> output = null;

                if (cacheKey != null && imageCache != null) {
                    output = imageCache.addBitmapToCache(cacheKey, bitmap);
                }

                mJobs.remove(job);
                if (job.isCancelled) {
                    if (output != null) {
                        output.release();
                    }
                    return;
                }

                for (WeakReference<RenderListener> jobListenerRef : job.listeners) {
                    RenderListener listener = jobListenerRef.get();
                    if (listener != null) {
                        listener.onRenderImage(job.pageOrientation, job.width, job.height, output, job.imagePurpose, false);
                    }
                }

                if (output != null) {
                    output.release();
                }
            }
        });
    }

    @Override
    public void operationDidFailWithError(final Operation operation, Exception error) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageRenderJob job = (ImageRenderJob) operation.getUserInfo();
                mJobs.remove(job);

                if (job.isCancelled) {
                    return;
                }

                for (WeakReference<RenderListener> jobListenerRef : job.listeners) {
                    RenderListener listener = jobListenerRef.get();
                }
            }
        });
    }

    /**
     * Returns null only when no relative filename resolves; otherwise the file lies under the
     * issue base path.
     */
    public static File resolveImageFile(PageOrientation pageOrientation, int width, int height, boolean isThumbnail) {
        String imageFilename = resolveRelativeImageFilename(pageOrientation, width, height, isThumbnail);
        if (imageFilename == null) {
            return null;
        }

        return new File(pageOrientation.getPage().getIssue().getIssueBasePath(), imageFilename);
    }

    /**
     * Ad pages resolve only for thumbnails; asking for a full-size ad image throws.
     */
    public static String resolveRelativeImageFilename(PageOrientation pageOrientation, int width, int height, boolean isThumbnail) {
        String imageFilename = null;

        if (pageOrientation.getPage().getAdID() != null && !isThumbnail) {
            throw new IllegalArgumentException("cannot render full size image for ads");
        }

        if (isThumbnail) {
            Assertions.assertTrue(pageOrientation.areThumbnailsProcessed());
            Assertions.assertTrue(pageOrientation.getThumbnails().size() > 0);
            // Iterate through available thumbnails; the last one at least as large as requested wins
            for (Thumbnail thumbnail : pageOrientation.getThumbnails()) {
                if (width <= thumbnail.getSize().width && height <= thumbnail.getSize().height) {
                    imageFilename = thumbnail.getFileReference().getFilePath();
                }
            }

            if (imageFilename == null) {
                // No thumbs big enough, fall back to the last one
                imageFilename = pageOrientation.getThumbnails().get(pageOrientation.getThumbnails().size() - 1).getFileReference().getFilePath();
            }
        } else {
            // Full-size requests use the page's own file, so width and height play no part here.
            imageFilename = pageOrientation.getPageFileReference().getFilePath();
        }

        return imageFilename;
    }

    /**
     * Callback to notify a user that the requested image is available for use.
     */
    public interface RenderListener {
        /**
         * Receives a counted reference, or null when the result was not cached. markRenderTime is
         * true only for answers served straight from the memory cache.
         */
        void onRenderImage(PageOrientation pageOrientation, int width, int height, ReferenceCount<TiledBitmap> cachedBitmap, int imagePurpose, boolean markRenderTime);
    }
}
