/*
 * Places a file at a destination path by reusing a file already on disk when its length matches
 * the expected size, or else fetching it with a download from the factory. start stores the
 * listener and runs the size checks on the filesystem executor. When nothing usable exists, the
 * inner download is created and started from the callback queue. Its success returns to the
 * executor, which checks the length and renames the file into place. A size of -1 accepts any
 * length, and every listener event is posted to the callback queue.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.concurrent.Executor;

public class ManifestFileDownload implements IFileDownload, FileDownloadListener {
    private FileDownloadListener mListener;
    private final String mDestinationPath;
    private final String mDownloadPath;
    private final long mDownloadSize;
    private final Executor mFilesystemExecutor;
    private final DownloadFactory mDownloadFactory;
    private final RunnableQueue mCallbackQueue;
    /**
     * Null until startActualDownloadBody runs, so a cancel before then only sets the flag.
     */
    private IFileDownload mFileDownload;
    private boolean mCancelled = false;

    public interface DownloadFactory {
        IFileDownload getDownload();
    }

    public ManifestFileDownload(String destinationPath,
                                String downloadPath,
                                long downloadSize,
                                DownloadFactory downloadFactory,
                                Executor filesystemExecutor,
                                RunnableQueue callbackQueue) {
        mDestinationPath = destinationPath;
        mDownloadPath = downloadPath;
        mDownloadSize = downloadSize;

        mDownloadFactory = downloadFactory;
        mFilesystemExecutor = filesystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    // IFileDownload.

    @Override
    public void cancel() {
        // The flag also stops a start that has not yet reached the factory, because
        // startActualDownloadBody checks it after being posted.
        mCancelled = true;
        if (mFileDownload == null) {
            return;
        }
        mFileDownload.cancel();
    }

    @Override
    public void start(FileDownloadListener fileDownloadListener) {
        if (mCancelled) {
            return;
        }
        // Stored before the preflight because every notify helper drops events while the listener
        // is null.
        mListener = fileDownloadListener;
        preflightCheck();
    }

    // FileDownloadListener.

    @Override
    public void onDownloadProgress(IFileDownload iFileDownload, long downloadedBytes, long downloadTotalSize) {
        notifyReceivedBytes(downloadedBytes, downloadTotalSize);
    }

    @Override
    public void onStart(IFileDownload iFileDownload) {
        notifyStart();
    }

    @Override
    public void onFailedDownload(IFileDownload iFileDownload, int status, Exception error) {
        failed(status, error);
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload iFileDownload, String filePath, int status) {
        // The inner download's status is dropped here; the file is verified and moved, then
        // reported with status -1.
        fileDownloaded(filePath);
    }

    // Private methods.

    private void preflightCheck() {
        mFilesystemExecutor.execute(this::preflightCheckBody);
    }

    private void preflightCheckBody() {
        boolean skipDownload = false;
        File file = new File(mDestinationPath);

        if (file.exists()) {
            // Example: with 1000 bytes expected, a 900-byte destination is deleted and downloaded
            // again, while 1000 bytes is reported done with no download. With a size of -1, a
            // destination of any length is reported done.
            if (mDownloadSize != -1 && file.length() != mDownloadSize) {
                file.delete();
            } else {
                skipDownload = true;
                // Progress is sent only for a known positive size, so sizes of -1 and 0 report
                // success alone.
                if (mDownloadSize > 0) {
                    notifyReceivedBytes(mDownloadSize, mDownloadSize);
                }
                notifySucceeded(mDestinationPath);
            }
        } else {
            // The download path is checked only when the destination is absent; a leftover file
            // there is moved into place by fileDownloaded instead of being fetched again.
            file = new File(mDownloadPath);

            if (file.exists()) {
                long fileLength = file.length();

                if (mDownloadSize == -1) {
                    skipDownload = true;
                    fileDownloaded(mDownloadPath);
                } else if (fileLength == mDownloadSize) {
                    skipDownload = true;
                    notifyReceivedBytes(mDownloadSize, mDownloadSize);
                    fileDownloaded(mDownloadPath);
                } else {
                    // A leftover of the wrong length must go before a fresh download; if it cannot
                    // be deleted, failure is reported with status -1 and nothing is fetched.
                    if (!file.delete()) {
                        failed(-1, null);
                        return;
                    }
                }
            }
        }

        if (!skipDownload) {
            startActualDownload();
        }
    }

    /**
     * The factory and the inner start run from the callback queue, not from the filesystem
     * executor.
     */
    private void startActualDownload() {
        //noinspection Convert2MethodRef  S1602 - Lambda expression could be replaced with qualified 'this'
        mCallbackQueue.post(() -> startActualDownloadBody());
    }

    void startActualDownloadBody() {
        // Checked again here because cancel may land between the preflight and this posted run.
        if (mCancelled) {
            return;
        }
        mFileDownload = mDownloadFactory.getDownload();
        mFileDownload.start(this);
    }

    private void fileDownloaded(String filePath) {
        // Reached both from the preflight, which is already on the executor, and from the inner
        // download's success callback.
        mFilesystemExecutor.execute(() -> fileDownloadedBody(filePath));
    }

    private void fileDownloadedBody(String filePath) {
        File downloadedFile = new File(filePath);
        long fileSize = downloadedFile.length();

        // Example: with 1000 expected, a 999-byte file fails with -1; with -1 expected, any length
        // passes.
        if (fileSize != mDownloadSize && mDownloadSize != -1) {
            failed(-1, null);
            return;
        }

        File destinationFile = new File(mDestinationPath);

        if (!destinationFile.getParentFile().exists() && !destinationFile.getParentFile().mkdirs()) {
            failed(-1, null);
            return;
        }

        // File.renameTo signals failure by returning false rather than by throwing, so that result
        // is mapped to status -1.
        if (!downloadedFile.renameTo(destinationFile)) {
            failed(-1, null);
            return;
        }

        successfulFileDownload(mDestinationPath);
    }

    /**
     * Local file errors all use status -1 with a null exception.
     */
    private void failed(int status, Exception error) {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onFailedDownload(this, status, error));
        }
    }

    private void notifyReceivedBytes(long receivedBytes, long totalBytes) {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onDownloadProgress(this, receivedBytes, totalBytes));
        }
    }

    private void notifySucceeded(String filePath) {
        if (mListener != null) {
            // Success is always reported with status -1, and successfulFileDownload below posts
            // the same callback.
            mCallbackQueue.post(() -> mListener.onSucceedDownloadToPath(this, filePath, -1));
        }
    }

    private void notifyStart() {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onStart(this));
        }
    }

    private void successfulFileDownload(String filePath) {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onSucceedDownloadToPath(this, filePath, -1));
        }
    }
}
