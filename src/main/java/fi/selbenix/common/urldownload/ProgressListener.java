package fi.selbenix.common.urldownload;

/**
 * Receives the byte count so far and the expected total (negative when unknown).
 */
public interface ProgressListener {
    /**
     * A negative totalLength gives no fraction, so show the byte count alone.
     */
    void onProgressUpdate(long currentLength, long totalLength);
}
