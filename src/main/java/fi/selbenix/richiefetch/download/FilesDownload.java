/*
 * Runs one IFileDownload per manifest file, made by the factory, and folds their callbacks into
 * one FilesDownloadListener report. The download map, byte counts, completion count and finished
 * flag change only under the object's lock, while listener and cancel calls happen outside it.
 * Once mFinished is set, by failure, cancel or the last success, every later callback is dropped.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads the files of a manifest side by side. Progress is the sum over the files; the first
 * failure cancels the rest and is reported once; success comes when every file has landed. Nothing
 * is reported after cancel.
 */
public class FilesDownload implements FileDownloadListener {
    public interface FileDownloadFactory {
        IFileDownload getFileDownload(ManifestFile manifestFile);
    }

    public interface FilesDownloadListener {
        void onDownloadProgress(FilesDownload filesDownload, long bytesDownloaded, long totalBytes);

        void onFileCompleteDownload(FilesDownload filesDownload, ManifestFile file, String path);

        void onFilesDownloadFailed(FilesDownload filesDownload, Exception error);

        void onFilesDownloadSuccess(FilesDownload filesDownload);
    }

    private final List<ManifestFile> mFiles;
    private final FileDownloadFactory mFileDownloadFactory;
    /**
     * Keys are the running downloads; a callback from a download missing here is ignored.
     */
    private final Map<IFileDownload, ManifestFile> mDownloads = new HashMap<>();
    private final Map<IFileDownload, Long> mReceivedBytes = new HashMap<>();
    private FilesDownloadListener mListener;
    private int mCompletedCount;
    private long mTotalBytes;
    private boolean mFinished;

    public FilesDownload(List<ManifestFile> files, FileDownloadFactory fileDownloadFactory) {
        mFiles = files;
        mFileDownloadFactory = fileDownloadFactory;
    }

    public void start(FilesDownloadListener listener) {
        mListener = listener;
        for (ManifestFile file : mFiles) {
            // Files whose size is not positive add nothing to the expected total.
            if (file.getSize() > 0) {
                mTotalBytes += file.getSize();
            }
        }
        // An empty list succeeds at once, with no download made.
        if (mFiles.isEmpty()) {
            mFinished = true;
            listener.onFilesDownloadSuccess(this);
            return;
        }
        List<IFileDownload> downloads = new ArrayList<>();
        // Every download is registered before any starts, so an early success is counted against
        // the full file count and not taken for the last one.
        synchronized (this) {
            for (ManifestFile file : mFiles) {
                IFileDownload download = mFileDownloadFactory.getFileDownload(file);
                mDownloads.put(download, file);
                downloads.add(download);
            }
        }
        for (IFileDownload download : downloads) {
            download.start(this);
        }
    }

    public void cancel() {
        List<IFileDownload> downloads;
        synchronized (this) {
            mFinished = true;
            downloads = new ArrayList<>(mDownloads.keySet());
        }
        // Cancelling happens outside the lock, on a copy of the keys.
        for (IFileDownload download : downloads) {
            download.cancel();
        }
    }

    @Override
    public void onStart(IFileDownload download) {
    }

    @Override
    public void onDownloadProgress(IFileDownload download, long downloadedBytes, long totalBytes) {
        long sum = 0;
        synchronized (this) {
            if (mFinished || !mDownloads.containsKey(download)) {
                return;
            }
            // Each download's latest count replaces its earlier one before summing.
            mReceivedBytes.put(download, downloadedBytes);
            for (long received : mReceivedBytes.values()) {
                sum += received;
            }
        }
        // The total never drops below what has arrived: with no sizes known the total is 0, so
        // 5000 bytes received is reported as 5000 of 5000.
        mListener.onDownloadProgress(this, sum, Math.max(sum, mTotalBytes));
    }

    @Override
    public void onFailedDownload(IFileDownload download, int status, Exception error) {
        synchronized (this) {
            if (mFinished || !mDownloads.containsKey(download)) {
                return;
            }
            // Only the first failure gets past this point; it then cancels every download, the
            // failed one included.
            mFinished = true;
        }
        cancel();
        mListener.onFilesDownloadFailed(this, error != null ? error : new Exception("Download of " + mDownloads.get(download).getRemoteUrl() + " failed with status " + status));
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload download, String path, int status) {
        ManifestFile file;
        boolean allDone;
        synchronized (this) {
            file = mDownloads.get(download);
            if (mFinished || file == null) {
                return;
            }
            mCompletedCount++;
            // The last success also sets mFinished, so a late callback cannot report success
            // twice.
            allDone = mCompletedCount == mDownloads.size();
            mFinished = allDone;
        }
        mListener.onFileCompleteDownload(this, file, file.getRelativePath());
        if (allDone) {
            mListener.onFilesDownloadSuccess(this);
        }
    }
}
