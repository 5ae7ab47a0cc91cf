package fi.selbenix.richiefetch.download;

/**
 * One file download; its outcome goes to the listener given to start.
 */
public interface IFileDownload {
    void start(FileDownloadListener listener);

    /**
     * FilesDownload calls this on every download once one fails or the whole download is
     * cancelled.
     */
    void cancel();
}
