package fi.selbenix.common.files;

import fi.selbenix.common.Helpers;

import java.io.File;

/**
 * Keeps one blob of bytes in a file. Writes go through AtomicFile, so a failed write leaves the
 * previous contents.
 */
public class AtomicFileDataStore {
    private final File mFile;

    public AtomicFileDataStore(File file) {
        mFile = file;
    }

    /**
     * @return the stored bytes, or null when nothing has been stored or the file can't be read
     */
    public synchronized byte[] read() {
        // A missing file reads as null, the same as nothing stored.
        if (!mFile.exists()) {
            return null;
        }
        return Helpers.loadBytesFromDisk(mFile);
    }

    /**
     * @return false when the bytes could not be written
     */
    public synchronized boolean write(byte[] data) {
        File parent = mFile.getParentFile();
        if (parent != null && !parent.exists()) {
            // The parent directories are made first, because writing the file can't create them.
            // If mkdirs fails, the write then fails and returns false.
            parent.mkdirs();
        }
        return Helpers.saveBytesToDisk(mFile, data);
    }
}
