/*
 * Serves manifest file download requests by passing them, together with the stored Fetch and
 * DeduplicationDownloader, to Fetch.createFileDownload.
 */
package fi.selbenix.richiefetch;

import fi.selbenix.richiefetch.download.DeduplicationDownloader;
import fi.selbenix.richiefetch.download.IFileDownload;
import fi.selbenix.richiefetch.download.IManifestFileDownloadFactory;

// Shared callback object that forwards to the owning class's lambda bodies
public final class DownloadFactoryDispatcher implements IManifestFileDownloadFactory {
    /**
     * first must be a Fetch and second a DeduplicationDownloader, or the casts in getFileDownload
     * throw ClassCastException.
     */
    public final Object first;
    public final Object second;

    public DownloadFactoryDispatcher(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final IFileDownload getFileDownload(String url, String fileName, long fileSize, String downloadedFilePath, boolean allowCache) {
        return Fetch.createFileDownload((Fetch) this.first, (DeduplicationDownloader) this.second, url, fileName, fileSize, downloadedFilePath, allowCache);
    }
}
