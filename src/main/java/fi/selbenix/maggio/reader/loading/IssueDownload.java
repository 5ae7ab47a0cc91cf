/*
 * Downloads an issue file to disk through a shared URL download queue and reports progress to a
 * Listener. Callers set the listener, call configure to build the URLDownload with its headers,
 * timeouts, optional basic authentication and callbacks, and may call startProcessingExistingFile,
 * which measures any existing file on the file-system executor and posts the result back to the
 * main thread. continueDownload then either reports an already complete file or queues the
 * download. While downloading, the response step checks the status code and content length, and
 * completion retries once on failure. cancel sets a flag that every callback checks, so nothing
 * reaches the listener afterwards.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.MutableBoolean;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

public class IssueDownload {
    private static final int BUFFER_SIZE = 8192;

    private URLDownload mURLDownload;
    /**
     * Negative means unknown: the first positive length from the server is adopted and reported. A
     * positive value must match the server's length, and zero skips both.
     */
    private long mRequiredContentLength;
    private File mDestinationFile;

    private Executor mFileSystemExecutor;
    private Handler mMainThreadHandler;
    /**
     * Written on the file-system executor by readAndNotifyDataForExistingFile and read later on
     * the main thread by continueDownload and getTotalDownloadedLength.
     */
    private boolean mProcessingFoundFullFile;
    private long mProcessedBytesCount;

    private boolean mIsDownloading;

    private boolean mCancelled;

    private Listener mListener;

    private IUrlDownloadQueue mURLDownloadQueue;

    public IssueDownload(IUrlDownloadQueue urlDownloadQueue, Executor fileSystemExecutor) {

        mURLDownloadQueue = urlDownloadQueue;

        mFileSystemExecutor = fileSystemExecutor;
        // Bound to the main looper, so posted listener calls run on the main thread whatever
        // thread built this object.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Every method has an empty default, so subclasses override only the events they need.
     */
    public static abstract class Listener {
        public void issueDownloadDidProcessExistingFile(IssueDownload issueDownload) { }
        public void issueDownloadReceivedResponse(IssueDownload issueDownload, boolean resume, long resumeFromByteOffset) { }
        public void issueDownloadDidStart(IssueDownload issueDownload) { }
        public void issueDownloadBytesReceived(IssueDownload issueDownload, long current, long total) { }
        public void issueDownloadReceivedRequiredContentLength(IssueDownload issueDownload, long length) { }
        public void issueDownloadDidSucceed(IssueDownload issueDownload) { }
        public void issueDownloadDidFailWithError(IssueDownload issueDownload, Exception e) { }
    }

    public void configure(URL url, File destination, long contentLength) {
        configure(url, destination, contentLength, null, null);
    }

    /**
     * Must run before startDownload or continueDownload, since it creates the URLDownload they
     * queue; calling it again resets the cancelled and downloading flags and replaces the retry
     * state.
     */
    public void configure(URL url, File destination, long contentLength, String username, String password) {
        mRequiredContentLength = contentLength;
        mDestinationFile = destination;
        mCancelled = false;
        mIsDownloading = false;

        mURLDownload = mURLDownloadQueue.getUrlDownloadFactory().downloadToFile(url, destination);

        // Asks the server for no content coding, so the expected length compared with
        // mRequiredContentLength is the size of the stored file bytes.
        mURLDownload.setRequestHeader("Accept-Encoding", "identity, *;q=0");

        mURLDownload.setConnectTimeout(60 * 1000);
        mURLDownload.setReadTimeout(60 * 1000);

        if (username != null && password != null) {
            mURLDownload.setBasicAuthentication(username, password);
        }

        // Allows a single retry after a failed download.
        final MutableBoolean hasRetriedNetworkError = new MutableBoolean(false);

        mURLDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onStart(URLDownload urlDownload) {
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                mListener.issueDownloadDidStart(IssueDownload.this);
            }

            @Override
            public void onReceivedResponse(URLDownload urlDownload) {
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                int responseCode = mURLDownload.getHttpStatusCode();
                // 416 gets past this check but is not a resume; onCompletion later treats any code
                // other than 200 or 206 as a failure.
                if (responseCode != HttpURLConnection.HTTP_OK
                        && responseCode != HttpURLConnection.HTTP_PARTIAL
                        && responseCode != 416) {
                    mURLDownload.cancel();
                    mURLDownload = null;
                    mListener.issueDownloadDidFailWithError(IssueDownload.this,
                            new Exception("Received HTTP status code: " + responseCode));
                    return;
                }

                boolean resume = responseCode == HttpURLConnection.HTTP_PARTIAL;
                long resumeFromByteOffset = 0;
                // A positive range start means a resume was requested; a 200 reply then means the
                // server sent the whole file instead.
                if (mURLDownload.getRangeBeginValue() > 0 && resume == false) {
                    Log.warn("Server didn't resume download for url " + mURLDownload.getURL());
                }

                // Before notifying about received response, we need to check content length.
                long contentLength = mURLDownload.getExpectedTotalContentLength();
                // For example, required 5000000 and server 4800000 cancels with an error, while
                // required -1 adopts 4800000 and notifies the listener before the response event.
                if (contentLength > 0) {
                    if (mRequiredContentLength < 0) {
                        mRequiredContentLength = contentLength;
                        mListener.issueDownloadReceivedRequiredContentLength(IssueDownload.this, mRequiredContentLength);
                    } else if (mRequiredContentLength != contentLength
                            && mRequiredContentLength > 0 && contentLength > 0) {
                        String errorMessage = String.format(Locale.US, "Received expected content length %d doesn't match required length %d for URL '%s'.",
                                contentLength, mRequiredContentLength, mURLDownload.getURL());
                        Log.error(errorMessage);
                        mURLDownload.cancel();
                        mURLDownload = null;
                        mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception(errorMessage));
                        return;
                    }
                }

                // The offset is only reported for a 206 reply; otherwise the listener gets resume
                // false with offset 0.
                if (resume) {
                    resumeFromByteOffset = mURLDownload.getRangeBeginValue();
                }

                mListener.issueDownloadReceivedResponse(IssueDownload.this, resume, resumeFromByteOffset);
            }

            @Override
            public void onDownloadProgress(URLDownload urlDownload) {
                // Unlike the other callbacks, this one has no main-thread assertion.
                if (mCancelled || mURLDownload == null) {
                    return;
                }
                mListener.issueDownloadBytesReceived(IssueDownload.this, mURLDownload.getReceivedTotalLength(), mURLDownload.getExpectedTotalContentLength());
            }

            @Override
            public void onCompletion(URLDownload urlDownload, boolean success, Exception e) {
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                mIsDownloading = false;

                if (!success) {
                    // The first failure triggers continueDownload again; a second failure in a row
                    // reports DownloadErrorException and clears the flag, so a later attempt gets
                    // its own retry.
                    if (!hasRetriedNetworkError.getValue()) {
                        continueDownload();
                        hasRetriedNetworkError.setValue(true);
                    } else {
                        mListener.issueDownloadDidFailWithError(IssueDownload.this, new DownloadErrorException("Download was not successful."));
                        hasRetriedNetworkError.setValue(false);
                    }
                    return;
                }
                hasRetriedNetworkError.setValue(false);

                // A transport success still fails here when the status was not 200 or 206, for
                // example a 416.
                final int code = mURLDownload.getHttpStatusCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    String errorMessage;
                    errorMessage = String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.", mURLDownload.getURL(), code);
                    Log.error(errorMessage);
                    mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception(errorMessage));
                    return;
                }

                mListener.issueDownloadDidSucceed(IssueDownload.this);
            }
        });
    }

    /**
     * When the existing file already has the required length, the listener gets a resume response
     * at the file size followed by success, with no network request.
     */
    public void continueDownload() {
        if (mProcessingFoundFullFile) {
            mListener.issueDownloadReceivedResponse(this, true, mProcessedBytesCount);
            mListener.issueDownloadDidSucceed(this);
        } else {
            startDownload();
        }
    }

    public void startDownload() {
        mCancelled = false;
        mIsDownloading = true;
        queueDownload();
    }

    /**
     * Repeated calls do nothing; after the first, mURLDownload is null, so getURL returns null.
     */
    public void cancel() {
        if (mCancelled) {
            return;
        }

        mCancelled = true;
        mIsDownloading = false;

        if (mURLDownload != null) {
            mURLDownload.cancel();
            mURLDownload = null;
        }
    }

    /**
     * Returns false without notifying when there is no file; otherwise the check runs on the
     * file-system executor and the listener hears back later.
     */
    public boolean startProcessingExistingFile() {
        if (!mDestinationFile.exists()) {
            return false;
        }

        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                readAndNotifyDataForExistingFile();
            }
        });
        return true;
    }

    // Internal stuff.

    private void queueDownload() {
        if (mCancelled) {
            return;
        }
        mURLDownloadQueue.queueDownload(mURLDownload);
    }

    // This method must not be called from the main thread.
    private void readAndNotifyDataForExistingFile() {
        Assertions.assertNotMainThread();

        mProcessedBytesCount = mDestinationFile.length();
        // For example, required 5000000 and a file of 5000000 bytes marks it complete; 3000000
        // bytes, or a required length of zero or less, does not.
        mProcessingFoundFullFile = (mRequiredContentLength > 0 && mRequiredContentLength == mProcessedBytesCount);

        // Cancellation is checked after measuring, so the fields are still updated but the
        // listener is not notified.
        if (mCancelled) {
            return;
        }

        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.issueDownloadDidProcessExistingFile(IssueDownload.this);
            }
        });
    }

    /* Setters / getters */

    public long getTotalDownloadedLength() {
        // Uses the on-disk size when the existing file was found complete, otherwise the byte
        // count of the current download.
        return mProcessingFoundFullFile ? mProcessedBytesCount : mURLDownload.getReceivedTotalLength();
    }

    public boolean isDownloading() {
        return mIsDownloading;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public URL getURL() {
        if (mURLDownload == null) {
            return null;
        }
        return mURLDownload.getURL();
    }
}
