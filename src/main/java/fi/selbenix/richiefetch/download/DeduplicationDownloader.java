/*
 * Merges requests for manifest files that share a hash id into one underlying download held in a
 * map, while giving each caller its own handle. The first handle to start creates the real
 * download through the wrapped factory and starts it with the shared entry as listener. Later
 * starts see the started flag and return. Cancelling a handle removes it, and the real download is
 * cancelled only when no handles remain. A finished, failed or fully cancelled entry is dropped
 * from the map, so the next request for that hash id builds a fresh one.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;

public class DeduplicationDownloader implements IManifestFileDownloadFactory,
                                                MultilistenerDownload.RichieFetchMultilistenerDownloadListener {
  private final IManifestFileDownloadFactory mManifestFileDownloadFactory;
  private final String mDownloadDir;
  private final Executor mFileSystemExecutor;
  private final RunnableQueue mCallbackQueue;
  private final HashMap<String, MultilistenerDownload> mDownloadsByHashId = new HashMap<>();

  public DeduplicationDownloader(IManifestFileDownloadFactory manifestFileDownloadFactory,
                                 String downloadDir,
                                 Executor fileSystemExecutor,
                                 RunnableQueue callbackQueue) {
    this.mManifestFileDownloadFactory = manifestFileDownloadFactory;
    this.mDownloadDir = downloadDir;
    this.mFileSystemExecutor = fileSystemExecutor;
    this.mCallbackQueue = callbackQueue;
  }

  public IFileDownload getFileDownload(String remoteUrl, String hashId, long fileSize, String destinationPath, boolean prioritized) {
    // Rejects hash ids that would leave the download directory, such as "../x" or an absolute
    // path, because the id becomes a file name under that directory.
    if (!isWithinBaseDirectory(hashId)) {
      throw new IllegalArgumentException("Invalid hash id in manifest: " + hashId);
    }
    String downloadPath = new File(mDownloadDir, hashId).getAbsolutePath();

    // Requests for the same hash id share one underlying download
    MultilistenerDownload found = mDownloadsByHashId.get(hashId);
    MultilistenerDownload download;
    if (found != null) {
      download = found;
    } else {
      download = new MultilistenerDownload(mFileSystemExecutor, mCallbackQueue);
      mDownloadsByHashId.put(hashId, download);
      download.setListener(this);
      download.hashId = hashId;
    }

    MultilistenerDownload theDownload = download;
    DeduplicatedFileDownload resultDownload = new DeduplicatedFileDownload(destinationPath);

    resultDownload.setStartFunction(listener -> {
      if (theDownload.isStarted) { return; }
      theDownload.isStarted = true;

      theDownload.download = mManifestFileDownloadFactory.getFileDownload(remoteUrl, hashId, fileSize, downloadPath, prioritized);
      theDownload.download.start(theDownload);
    });

    // When the last handle is cancelled, the real download is cancelled and the map entry cleared.
    // A null value reads the same as a missing key at the lookup above, so a new shared entry is
    // created next time.
    resultDownload.setCancelFunction(download1 -> {
      theDownload.removeListenerDownload(download1);
      if (theDownload.numListeners() == 0) {
        if (theDownload.download != null) {
          theDownload.download.cancel();
          theDownload.download = null;
        }
        mDownloadsByHashId.put(hashId, null);
      }
    });

    theDownload.addListenerDownload(resultDownload);
    return resultDownload;
  }

  public void onFailedDownload(MultilistenerDownload download, Exception error) {
    mDownloadsByHashId.put(download.hashId, null);
  }

  public void onSucceedDownloadToPath(MultilistenerDownload download, String filePath) {
    mDownloadsByHashId.put(download.hashId, null);
  }

  private static boolean isWithinBaseDirectory(String path) {
    if (path == null || new File(path).isAbsolute() || path.startsWith("/") || path.startsWith("\\")) {
      return false;
    }
    // Splits on both slash and backslash, so a ".." between either separator, as in "a\..\b", is
    // caught.
    for (String segment : path.split("[/\\\\]")) {
      if (segment.equals("..")) {
        return false;
      }
    }
    return true;
  }
}
