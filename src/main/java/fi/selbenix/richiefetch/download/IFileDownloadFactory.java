package fi.selbenix.richiefetch.download;

/**
 * Makes downloads of a remote URL into a file; prioritized downloads go ahead of waiting ones.
 */
public interface IFileDownloadFactory {
    /**
     * destinationPath names the file itself, not the folder it goes into.
     */
    IFileDownload getFileDownload(String remoteUrl, String destinationPath, boolean prioritized);
}
