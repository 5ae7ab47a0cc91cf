package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;

/**
 * Starts downloading every file of a manifest.
 */
public interface IFilesDownloadFactory {
    /**
     * The returned FilesDownload has already started with the listener; cancel it to stop.
     */
    FilesDownload startedDownloadForManifest(Manifest manifest, FilesDownload.FilesDownloadListener listener);
}
