package fi.selbenix.richiefetch.manifest;

/**
 * One file of a manifest: where it is fetched from, where it lands relative to the destination
 * folder, the hash id that identifies its content, and its size in bytes (-1 when unknown).
 */
public class ManifestFile {
    private final String mRemoteUrl;
    private final String mRelativePath;
    /**
     * Files with the same hash id are taken to hold the same content, so a copy already on disk
     * can stand in for a download.
     */
    private final String mHashId;
    /**
     * FilesDownload leaves sizes of zero or below out of its progress total.
     */
    private final long mSize;
    /**
     * The parser sets this to 0 when the manifest gives no flags.
     */
    private final int mFlags;

    public ManifestFile(String remoteUrl, String relativePath, String hashId, long size, int flags) {
        mRemoteUrl = remoteUrl;
        mRelativePath = relativePath;
        mHashId = hashId;
        mSize = size;
        mFlags = flags;
    }

    public String getRemoteUrl() {
        return mRemoteUrl;
    }

    public String getRelativePath() {
        return mRelativePath;
    }

    public String getHashId() {
        return mHashId;
    }

    public long getSize() {
        return mSize;
    }

    public int getFlags() {
        return mFlags;
    }
}
