package fi.selbenix.richiefetch.download;

/**
 * Callbacks of an IFileDownload. Progress gives the bytes received so far and the expected total
 * (-1 or 0 when unknown); status is the HTTP status, or -1 or 0 when no request was made.
 */
public interface FileDownloadListener {
    void onStart(IFileDownload download);

    void onDownloadProgress(IFileDownload download, long downloadedBytes, long totalBytes);

    /**
     * error may be null; FilesDownload then builds its own message from the status.
     */
    void onFailedDownload(IFileDownload download, int status, Exception error);

    void onSucceedDownloadToPath(IFileDownload download, String path, int status);
}
