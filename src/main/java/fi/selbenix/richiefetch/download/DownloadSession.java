/*
 * Builds and starts a files download for a manifest. Each manifest file is mapped to a download
 * from the wrapped factory, with the session's priority flag and a destination made from the
 * file's relative path under the session directory.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;

import java.io.File;

public class DownloadSession implements IFilesDownloadFactory {
  private final IManifestFileDownloadFactory mManifestFileDownloadFactory;
  private final String mDestinationDir;
  private final Boolean mPrioritized;

  public DownloadSession(IManifestFileDownloadFactory manifestFileDownloadFactory,
                         String destinationDir,
                         boolean prioritized) {

    mManifestFileDownloadFactory = manifestFileDownloadFactory;
    mDestinationDir = destinationDir;
    mPrioritized = prioritized;
  }

  public FilesDownload startedDownloadForManifest(Manifest manifest, FilesDownload.FilesDownloadListener listener) {
    FilesDownload.FileDownloadFactory factory = manifestFile -> {
      String relativePath = manifestFile.getRelativePath();
      // Rejects paths such as "../x" or "/etc" that would escape the destination directory. The
      // exception is thrown from the factory when the files download asks for that file.
      if (!isWithinBaseDirectory(relativePath)) {
        throw new IllegalArgumentException("Invalid relative path in manifest: " + relativePath);
      }
      String destinationPath = new File(mDestinationDir, relativePath).getAbsolutePath();
      return mManifestFileDownloadFactory.getFileDownload(manifestFile.getRemoteUrl(), manifestFile.getHashId(), manifestFile.getSize(), destinationPath, mPrioritized);
    };
    FilesDownload filesDownload = new FilesDownload(manifest.getFiles(), factory);
    filesDownload.start(listener);
    return filesDownload;
  }

  private static boolean isWithinBaseDirectory(String path) {
    if (path == null || new File(path).isAbsolute() || path.startsWith("/") || path.startsWith("\\")) {
      return false;
    }
    // Splits on both / and \ so that a ".." segment is found whichever separator is used.
    for (String segment : path.split("[/\\\\]")) {
      if (segment.equals("..")) {
        return false;
      }
    }
    return true;
  }
}
