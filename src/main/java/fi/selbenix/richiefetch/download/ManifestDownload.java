/*
 * Provides a manifest, reusing one saved earlier at the destination path when it parses, and
 * otherwise downloading it through the wrapped file download. A downloaded file is read, deleted,
 * parsed against a base URL derived from the manifest URL, then saved with that base to the
 * destination path. Only a successful save reports the manifest. Disk work runs on the file system
 * executor and the completion is posted on the callback queue, except when the wrapped download
 * reports a failure, which calls the completion directly.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.maggio.library.MaggioStandaloneAppRunnable;
import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestParser;
import fi.selbenix.richiefetch.manifest.ManifestPersistence;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Executor;

public class ManifestDownload implements FileDownloadListener, ManifestProvider {
  private final IFileDownload mManifestFileDownload;
  private final String mManifestUrl;
  private final String mDestinationPath;
  private final Executor mFileSystemExecutor;
  private final RunnableQueue mCallbackQueue;
  private boolean mCanceled = false;
  private Completion mCompletion;

  public ManifestDownload(IFileDownload manifestFileDownload,
                          String manifestUrl,
                          String destinationPath,
                          Executor fileSystemExecutor,
                          RunnableQueue callbackQueue) {
    mManifestFileDownload = manifestFileDownload;
    mManifestUrl = manifestUrl;
    mDestinationPath = destinationPath;
    mFileSystemExecutor = fileSystemExecutor;
    mCallbackQueue = callbackQueue;
  }

  public void cancel() {
    mCanceled = true;
    mManifestFileDownload.cancel();
  }

  public void onDownloadProgress(IFileDownload download, long bytesDownloaded, long totalBytes) {}

  public void onFailedDownload(IFileDownload download, int status, Exception e) {
    if (mCompletion != null) {
      mCompletion.onComplete(null, false);
    }
  }

  public void onStart(IFileDownload download) {}

  public void start(Completion completion) {
    // A cancel before start means the completion is never stored and so is never called.
    if (mCanceled) { return; }

    mCompletion = completion;
    mFileSystemExecutor.execute(new MaggioStandaloneAppRunnable(this, 1));
  }

  private void onFail() {
    if (mCompletion == null) { return; }
    mCallbackQueue.post(() -> mCompletion.onComplete(null, false));
  }

  private void onSuccess(Manifest manifest) {
    if (mCompletion == null) { return; }
    mCallbackQueue.post(() -> mCompletion.onComplete(manifest, true));
  }

  /**
   * Checks for a manifest saved earlier; runs on the file system executor.
   */
  public static void runDeferred(ManifestDownload download) {
    download.checkForExistingDownloadedManifest();
  }

  private void checkForExistingDownloadedManifest() {
    mFileSystemExecutor.execute(() -> {
      Manifest existingManifest = ManifestPersistence.parseManifestFromPath(mDestinationPath);
      if (existingManifest == null) {
        // The download is started on the callback queue and skipped if a cancel arrived while the
        // saved manifest was being checked.
        mCallbackQueue.post(() -> { if (!mCanceled) mManifestFileDownload.start(this); });
      } else {
        onSuccess(existingManifest);
      }
    });
  }

  public void onSucceedDownloadToPath(IFileDownload download, String path, int status) {
    mFileSystemExecutor.execute(() -> {
      File downloadedManifestFile = new File(path);
      String manifestJson = Helpers.loadStringFromDisk(downloadedManifestFile);

      // An unreadable or empty file fails here, before the delete, so it is left on disk.
      if (manifestJson == null || manifestJson.isEmpty()) {
        onFail();
        return;
      }

      if (!downloadedManifestFile.delete()) {
        Log.error("Failed deleting temporal file at path: " + path);
      }

      try {
        URI baseUri = new URI(mManifestUrl);
        // The base URL is the manifest's directory. A path /a/b/manifest.json resolves "." to
        // /a/b/, while a path ending in a slash, such as /a/b/, resolves ".." to /a/.
        String urlRoot = baseUri.resolve(baseUri.getPath().endsWith("/") ? ".." : ".").toString();

        Manifest manifest = ManifestParser.parseManifest(manifestJson, urlRoot);
        if (manifest == null) {
          Log.error("Unable to parse manifest");
          onFail();
          return;
        }

        // The raw JSON and base URL are saved rather than the parsed object, so a later start can
        // parse them again from the destination path.
        if (ManifestPersistence.writeManifestData(manifestJson, urlRoot, mDestinationPath)) {
          onSuccess(manifest);
        } else {
          onFail();
        }
      } catch (Exception e) {
        e.printStackTrace();
        onFail();
      }
    });
  }
}
