/*
 * Tries to satisfy a file download by copying a copy already on disk before downloading. Candidate
 * paths are checked on the file system executor, and the outcome is posted to the callback queue.
 * On a successful copy, success is reported for this object; otherwise the fallback download is
 * started with the same listener.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

public class DiskCheckingManifestDownload implements IFileDownload {
    private final List<String> mPotentialPaths;
    private final IFileDownload mFallbackDownload;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private final String mDestinationPath;
    private boolean mIsCancelled = false;

    public DiskCheckingManifestDownload(List<String> potentialPaths,
                                        String destinationPath,
                                        IFileDownload manifestFileDownload,
                                        Executor fileSystemExecutorService,
                                        RunnableQueue callbackQueue) {

        mPotentialPaths = potentialPaths;
        mDestinationPath = destinationPath;
        mFallbackDownload = manifestFileDownload;
        mFileSystemExecutor = fileSystemExecutorService;
        mCallbackQueue = callbackQueue;
    }

  private boolean findAndCopyFile() {
    for (String potentialPath : mPotentialPaths) {
      // Cancellation is checked before each candidate, so a cancel stops the search between files
      // but not during a copy.
      if (mIsCancelled) { return false; }
      File potentialFile = new File(potentialPath);
      if (potentialFile.exists() && !potentialFile.isDirectory()) {
        // A failed copy moves on to the next candidate instead of giving up, and the first
        // successful copy ends the search.
        if (Helpers.copyFile(new File(potentialPath), new File(mDestinationPath))) {
          return true;
        }
      }
    }
    return false;
  }

        @Override
    public void cancel() {
        mIsCancelled = true;
        // The fallback is cancelled too, since it may already have been started after the disk
        // search failed.
        mFallbackDownload.cancel();
    }

        @Override
    public void start(FileDownloadListener listener) {
      // Copy an existing file from disk if possible, otherwise fall back to downloading
      mFileSystemExecutor.execute(() -> {
        if (findAndCopyFile()) {
          mCallbackQueue.post(() -> {
            listener.onSucceedDownloadToPath(this, mDestinationPath, 0);
          });
        } else {
          mCallbackQueue.post(() -> mFallbackDownload.start(listener));
        }
      });
    }
}
