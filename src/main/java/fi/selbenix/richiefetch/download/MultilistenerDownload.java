/*
 * Shares one download among several DeduplicatedFileDownload entries that wait for the same file.
 * Start and progress events go straight to each non-cancelled entry's listener on the calling
 * thread. Failure or success first informs the weakly held owner listener, then takes and clears
 * the entry list. On success, each entry gets its own copy at its destination on the filesystem
 * executor, and its result is posted to the callback queue. The shared downloaded file is deleted
 * after that.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

class MultilistenerDownload implements FileDownloadListener {
    /**
     * add, remove and takeListeners all lock this list, and after a terminal event it is empty.
     */
    private final List<DeduplicatedFileDownload> mListenerDownloads = new ArrayList<>();
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    /**
     * Held weakly, so once the owner is collected, terminal events are no longer sent to it.
     */
    private WeakReference<RichieFetchMultilistenerDownloadListener> mListener;
    public String hashId;
    public IFileDownload download;
    public boolean isStarted;

    public interface RichieFetchMultilistenerDownloadListener {
        void onSucceedDownloadToPath(MultilistenerDownload fileDownload, String path);

        void onFailedDownload(MultilistenerDownload fileDownload, Exception cause);
    }

    public MultilistenerDownload(Executor fileSystemExecutor, RunnableQueue callbackQueue) {
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    public void addListenerDownload(DeduplicatedFileDownload listenerDownload) {
        synchronized (mListenerDownloads) {
            mListenerDownloads.add(listenerDownload);
        }
    }

    @Override
    public void onDownloadProgress(IFileDownload iFileDownload, long downloadedBytes, long downloadTotalSize) {
        // Iterates over a copy, so entries may be added or removed during the loop.
        for (DeduplicatedFileDownload download : listeners()) {
            if (!download.isCancelled() && download.mListener != null) {
                download.mListener.onDownloadProgress(download, downloadedBytes, downloadTotalSize);
            }
        }
    }

    @Override
    public void onStart(IFileDownload iFileDownload) {
        for (DeduplicatedFileDownload download : listeners()) {
            if (!download.isCancelled() && download.mListener != null) {
                download.mListener.onStart(download);
            }
        }
    }

    @Override
    public void onFailedDownload(IFileDownload iFileDownload, int status, Exception error) {
        // The owner hears of the failure before any entry does, and without the status code.
        if (mListener != null && mListener.get() != null) {
            mListener.get().onFailedDownload(this, error);
        }
        // The listeners are taken and cleared inside synchronized, like add and remove.
        for (DeduplicatedFileDownload download : takeListeners()) {
            // Entries added after the take are not told of this failure.
            if (!download.isCancelled() && download.mListener != null) {
                download.mListener.onFailedDownload(download, status, error);
            }
        }
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload iFileDownload, String filePath, int status) {
        if (mListener != null && mListener.get() != null) {
            mListener.get().onSucceedDownloadToPath(this, filePath);
        }

        // Taken before posting, so the background copy loop works on a fixed list.
        final List<DeduplicatedFileDownload> downloads = takeListeners();
        mFileSystemExecutor.execute(() -> {
            for (DeduplicatedFileDownload download : downloads) {
                if (download.isCancelled()) {
                    continue;
                }
                boolean succeeded;
                File file = new File(download.destinationPath());
                // mkdirs also returns false when the directory already exists, so its result is
                // ignored in favour of an existence check.
                file.getParentFile().mkdirs();
                succeeded = file.getParentFile().exists();
                // A file already at the entry's destination is left as it is and counts as
                // success.
                if (succeeded && !file.exists()) {
                    succeeded = Helpers.copyFile(new File(filePath), file);
                }
                // Cancellation is checked again after the copy, which may have taken time.
                if (!download.isCancelled() && download.mListener != null) {
                    final boolean finalSucceeded = succeeded;
                    mCallbackQueue.post(() -> {
                        if (finalSucceeded) {
                            download.mListener.onSucceedDownloadToPath(download, download.destinationPath(), status);
                        } else {
                            download.mListener.onFailedDownload(download, status, null);
                        }
                    });
                }
            }

            // The shared file is deleted once every entry has been handled, whatever the outcome
            // of each copy; a failed delete is only logged.
            File downloadedFile = new File(filePath);
            boolean deleteSuccessful = downloadedFile.delete();
            if (!deleteSuccessful) {
                Log.error("Couldn't remove downloaded file: " + filePath);
            }

        });
    }

    public void removeListenerDownload(DeduplicatedFileDownload listenerDownload) {
        synchronized (mListenerDownloads) {
            mListenerDownloads.remove(listenerDownload);
        }
    }

    private List<DeduplicatedFileDownload> listeners() {
        return new ArrayList<>(mListenerDownloads);
    }

    private List<DeduplicatedFileDownload> takeListeners() {
        synchronized (mListenerDownloads) {
            List<DeduplicatedFileDownload> taken = new ArrayList<>(mListenerDownloads);
            mListenerDownloads.clear();
            return taken;
        }
    }

    public int numListeners() {
        // Reaches 0 after any failure or success, because both clear the list.
        return mListenerDownloads.size();
    }

    public void setListener(RichieFetchMultilistenerDownloadListener multilistenerDownloadListener) {
        // Each call replaces the reference, and a null argument makes get return null, so the
        // owner callbacks stop.
        mListener = new WeakReference<>(multilistenerDownloadListener);
    }

}
