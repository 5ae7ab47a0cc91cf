/*
 * Runs a factory-built download and restarts it after failures that DownloadRetry classifies as
 * retryable, then passes the final outcome to one listener. Each attempt gets a fresh inner
 * download, with a 5-second timeout for the first attempt and 60 seconds once a failure has been
 * handled. Retries are posted delayed and tagged with a generation that cancel bumps, so pending
 * retries are dropped. Progress is forwarded only when it passes the highest value already
 * reported.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Mutable;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.networking.DownloadRetry;

public class RetryingFileDownload implements IFileDownload, FileDownloadListener {
    public interface TimeoutFileDownloadFactory {
        IFileDownload getFileDownload(int timeoutInSeconds);
    }

    private final TimeoutFileDownloadFactory mDownloadFactory;
    private final RunnableQueue mDelayedRetryQueue;
    private IFileDownload mFileDownload;
    private DownloadRetry mDownloadRetry;
    /**
     * Holds the bytes of the current attempt only, and this value picks which shouldRetry overload
     * is used.
     */
    private long mBytesReceived;
    private FileDownloadListener mFileDownloadListener;

    /**
     * Never reset, so it spans all attempts.
     */
    private long mHighestNotifiedReceivedBytes = 0;

    private int mRetryGeneration = 0;

    public RetryingFileDownload(TimeoutFileDownloadFactory downloadFactory, RunnableQueue retryQueue) {
        mDownloadFactory = downloadFactory;
        mDelayedRetryQueue = retryQueue;
    }

    private void retryDownload() {
        start(mFileDownloadListener);
    }

    private void retryDownloadWithStatusCode(final int status, Exception exception) {
        if (mDownloadRetry == null) {
            mDownloadRetry = new DownloadRetry();
        }

        // shouldRetry writes the delay factor here; it is multiplied by 1000 and truncated, so 2.5
        // becomes 2500.
        Mutable<Float> retryMax = new Mutable<>(0.0f);

        final boolean shouldRetry;

        if (mBytesReceived > 0) {
            shouldRetry = mDownloadRetry.shouldRetry(mBytesReceived, retryMax);
        } else {
            shouldRetry = mDownloadRetry.shouldRetry(retryMax);
        }

        long delay = (long) (1000 * retryMax.getValue());

        if (shouldRetry) {
            final int generation = mRetryGeneration;
            // A retry posted before a cancel finds a newer generation and does nothing.
            mDelayedRetryQueue.postDelayed(delay, () -> {
                if (generation == mRetryGeneration) {
                    retryDownload();
                }
            });
        } else if (mFileDownloadListener != null) {
            // With no retry left, the last status and exception go to the listener.
            mFileDownloadListener.onFailedDownload(this, status, exception);
        }
    }

    // IFileDownload.

    @Override
    public void cancel() {
        mRetryGeneration++;
        if (mFileDownload != null) {
            mFileDownload.cancel();
        }
    }

    @Override
    public void start(FileDownloadListener fileDownloadListener) {
        mBytesReceived = 0;
        // mDownloadRetry exists only after a failure has been handled, so every attempt after the
        // first failure gets 60.
        int timeoutInSeconds = mDownloadRetry != null ? 60 : 5;

        mFileDownloadListener = fileDownloadListener;
        mFileDownload = mDownloadFactory.getFileDownload(timeoutInSeconds);
        mFileDownload.start(this);
    }

    // FileDownloadListener.

    @Override
    public void onStart(IFileDownload iFileDownload) { }

    @Override
    public void onDownloadProgress(IFileDownload iFileDownload, long downloadedBytes, long downloadTotalSize) {
        // The argument is a running total; it is reset to 0 on every start.
        mBytesReceived = downloadedBytes;
        // Example: if attempt one reached 800 and a retry reports 300, the retry's progress is
        // held back until it passes 800.
        if (mHighestNotifiedReceivedBytes >= downloadedBytes) {
            return; // Avoid notifying redundant progress.
        }

        mHighestNotifiedReceivedBytes = downloadedBytes;
        if (mFileDownloadListener != null) {
            mFileDownloadListener.onDownloadProgress(this, downloadedBytes, downloadTotalSize);
        }
    }

    @Override
    public void onFailedDownload(IFileDownload iFileDownload, int status, Exception error) {
        // A 2xx status arriving as a failure is retried too, because 204 / 100 is 2.
        boolean isSuccessStatus = (status / 100) == 2;
        if (DownloadRetry.isRetryableFailureHTTPStatus(status) || isSuccessStatus) {
            retryDownloadWithStatusCode(status, error);
        } else {
            // Other statuses fail at once, with no retry.
            mFileDownloadListener.onFailedDownload(this, status, error);
        }
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload iFileDownload, String downloadedPath, int status) {
        // A success carrying a retryable status restarts the download instead of being reported.
        if (DownloadRetry.isRetryableFailureHTTPStatus(status)) {
            retryDownloadWithStatusCode(status, null);
        } else if (mFileDownloadListener != null) {
            mFileDownloadListener.onSucceedDownloadToPath(this, downloadedPath, status);
        }
    }
}
