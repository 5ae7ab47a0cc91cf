package fi.selbenix.richiefetch.download;

/**
 * Makes the download of one manifest file: its remote URL, its name (the hash id), its size (-1 when
 * unknown) and where it must land.
 */
public interface IManifestFileDownloadFactory {
    /**
     * DiskCheckingFileDownloadFactory passes allowCache unchanged to its fallback factory.
     */
    IFileDownload getFileDownload(String url, String fileName, long fileSize, String downloadedFilePath, boolean allowCache);
}
