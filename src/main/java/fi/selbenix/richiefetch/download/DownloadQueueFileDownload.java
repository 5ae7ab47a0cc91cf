/*
 * Wraps one URLDownload. start checks the URL and the destination folder, sets the timeouts and
 * resuming, forwards the download's callbacks to the caller's listener with this object as the
 * source, and queues the download, prioritized or not. cancel may come before or after start:
 * before, it stops start from doing anything; after, it cancels the queued download.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;

/**
 * Downloads one URL into a file through the URL download queue, with the given timeout in seconds.
 * The download may resume a partial file.
 */
public class DownloadQueueFileDownload implements IFileDownload {
    private final String mRemoteUrl;
    private final int mTimeoutInSeconds;
    private final String mDestinationPath;
    private final IUrlDownloadQueue mDownloadQueue;
    private final boolean mPrioritized;
    private URLDownload mDownload;
    private boolean mCancelled;

    public DownloadQueueFileDownload(String remoteUrl, int timeoutInSeconds, String destinationPath,
                                     IUrlDownloadQueue downloadQueue, boolean prioritized) {
        mRemoteUrl = remoteUrl;
        mTimeoutInSeconds = timeoutInSeconds;
        mDestinationPath = destinationPath;
        mDownloadQueue = downloadQueue;
        mPrioritized = prioritized;
    }

    @Override
    public void start(final FileDownloadListener listener) {
        // A cancel before start makes this call a silent no-op: the listener hears nothing.
        if (mCancelled) {
            return;
        }
        URL url = URLDownload.getUrlFromString(mRemoteUrl);
        // An unparseable URL fails at once with status -1, and nothing is queued.
        if (url == null) {
            listener.onFailedDownload(this, -1, new IllegalArgumentException("Invalid URL: " + mRemoteUrl));
            return;
        }
        File destination = new File(mDestinationPath);
        File parent = destination.getParentFile();
        // Creates any missing parent folders; if that fails, the call fails with status -1 before
        // any network work.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            listener.onFailedDownload(this, -1, new IllegalStateException("Cannot create " + parent));
            return;
        }
        mDownload = mDownloadQueue.getUrlDownloadFactory().downloadToFile(url, destination);
        // The timeouts take milliseconds, so 30 seconds becomes 30000.
        mDownload.setConnectTimeout(mTimeoutInSeconds * 1000);
        mDownload.setReadTimeout(mTimeoutInSeconds * 1000);
        // Lets the download continue an existing partial file at the destination rather than start
        // over.
        mDownload.setCanTryResume(true);
        mDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onStart(URLDownload download) {
                listener.onStart(DownloadQueueFileDownload.this);
            }

            @Override
            public void onDownloadProgress(URLDownload download) {
                listener.onDownloadProgress(DownloadQueueFileDownload.this, download.getReceivedTotalLength(), download.getExpectedTotalContentLength());
            }

            @Override
            public void onCompletion(URLDownload download, boolean didSucceed, Exception err) {
                if (didSucceed) {
                    // Reports the stored destination path and the HTTP status of the finished
                    // request.
                    listener.onSucceedDownloadToPath(DownloadQueueFileDownload.this, mDestinationPath, download.getHttpStatusCode());
                } else {
                    listener.onFailedDownload(DownloadQueueFileDownload.this, download.getHttpStatusCode(), err);
                }
            }
        });
        mDownloadQueue.queueDownload(mDownload, mPrioritized);
    }

    @Override
    public void cancel() {
        mCancelled = true;
        // mDownload stays null until start has passed its checks, so a cancel before then only
        // sets the flag.
        if (mDownload != null) {
            mDownload.cancel();
        }
    }
}
