/*
 * Runs one content download in two stages. It first obtains a manifest from the provider, then
 * hands the manifest's file list to the factory, which returns a files download already started
 * with this object as listener. Progress, per-file completion, success and failure are forwarded
 * to the delegate given to start, with this Download as the source. The completion callback runs
 * on cancel, failure and success, and on the failure and success paths it runs before the delegate
 * is notified.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.util.List;

public class Download implements FilesDownload.FilesDownloadListener {
  private final ManifestProvider mManifestProvider;
  private final IFilesDownloadFactory mFilesDownloadFactory;
  private final CompletionInterface mCompletion;
  private DownloadDelegate mDownloadDelegate;
  private FilesDownload mFilesDownload;

  public Download(ManifestProvider manifestProvider,
                  IFilesDownloadFactory filesDownloadFactory,
                  CompletionInterface completion) {
    mManifestProvider  = manifestProvider;
    mFilesDownloadFactory = filesDownloadFactory;
    mCompletion = completion;
  }

  private void notifyExpectedTotalDownloadSizeOfFiles(List<ManifestFile> files) {
    if (mDownloadDelegate != null) {
      // Sizes of zero or below are left out of the total, so sizes 100, -1 and 50 give an initial
      // progress of 0 of 150 bytes.
      long totalBytes = 0;
      for (ManifestFile file : files) {
        if (file.getSize() > 0) {
          totalBytes += file.getSize();
        }
      }
      mDownloadDelegate.onDownloadProgress(this, 0, totalBytes);
    }
  }


  public void cancel() {
    mCompletion.onComplete();
    mManifestProvider.cancel();
    // The files download exists only after the manifest has arrived, hence the null check.
    if (mFilesDownload != null) {
      mFilesDownload.cancel();
    }
  }

  @Override
  public void onDownloadProgress(FilesDownload filesDownload, long bytesDownloaded, long totalBytes) {
    if (mDownloadDelegate != null) {
      mDownloadDelegate.onDownloadProgress(this, bytesDownloaded, totalBytes);
    }
  }

  @Override
  public void onFileCompleteDownload(FilesDownload filesDownload, ManifestFile file, String path) {
    if (mDownloadDelegate != null) {
      mDownloadDelegate.onFileDownloadedToRelativePath(this, path);
    }
  }

  @Override
  public void onFilesDownloadFailed(FilesDownload filesDownload, Exception error) {
    mCompletion.onComplete();

    if (mDownloadDelegate != null) {
      mDownloadDelegate.onDownloadFail(this, error);
    }
  }

  @Override
  public void onFilesDownloadSuccess(FilesDownload filesDownload) {
    mCompletion.onComplete();

    if (mDownloadDelegate != null) {
      mDownloadDelegate.onDownloadSuccess(this);
    }
  }

  public void start(final DownloadDelegate downloadDelegate) {
    mDownloadDelegate = downloadDelegate;

    mManifestProvider.start((manifest, downloadedRemoteManifest) -> {
      if (manifest == null) {
        // A null error here means the manifest could not be obtained; completion runs before the
        // delegate is told, as on the other paths.
        mCompletion.onComplete();
        mDownloadDelegate.onDownloadFail(Download.this, null);
        return;
      }

      // Notify expected total size to delegate

      notifyExpectedTotalDownloadSizeOfFiles(manifest.getFiles());
      // Stored so that cancel can reach it. Until this point, cancel only stops the manifest
      // provider.
      mFilesDownload = mFilesDownloadFactory.startedDownloadForManifest(manifest, Download.this);

    });
  }

    public interface CompletionInterface {
    void onComplete();
  }

    public interface DownloadDelegate {

    void onDownloadFail(Download download, Exception error);
    void onDownloadProgress(Download download, long bytesDownloaded, long totalBytes);
    void onDownloadSuccess(Download download);
    void onFileDownloadedToRelativePath(Download download, String relativePath);
  }
}
