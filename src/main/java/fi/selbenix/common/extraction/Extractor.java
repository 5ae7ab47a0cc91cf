package fi.selbenix.common.extraction;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Base for archive extractors: a subclass supplies only the format stream, and this class drives
 * entries into a FileReceiver and reports progress to an optional Listener.
 */
public abstract class Extractor {

    //----------------------------------------------------------------------------------------------
    // C O N S T A N T S

    private static final int BUFFER_MAX = 8 * 1024; // 8k max



    //----------------------------------------------------------------------------------------------
    // I N S T A N C E    V A R I A B L E S

    private Listener mListener;



    //----------------------------------------------------------------------------------------------
    // P U B L I C    M E T H O D S


    /**
     * Extract using the given file
     *
     * @param compressedFile         File pointing to a known compressed file on the filesystem
     * @param destinationDirectory   Where to extract to (must not be a file)
     *
     * @return whether file was successfully extracted
     */
    public boolean extract(File compressedFile, File destinationDirectory) {
        // The stream opened here is closed by extractInternal's finally block through the
        // CompressedInputStream that wraps it, unless prepareReceiving fails first.
        FileInputStream fileInputStream;

        try {
            fileInputStream = new FileInputStream(compressedFile);
        } catch (IOException e) {
            Log.error(e);
            return false;
        }

        // A missing or unreadable file is reported as false without notifying the listener, since
        // onStart has not yet been called.
        return extract(fileInputStream, destinationDirectory);
    }

    /**
     * Extract using the given stream
     *
     * @param compressedStream       Stream containing data to extract
     * @param destinationDirectory   Where to extract to (must not be a file)
     *
     * @return whether file was successfully extracted
     */
    public boolean extract(InputStream compressedStream, File destinationDirectory) {
        return extract(compressedStream, new FileSystemFileReceiver(destinationDirectory));
    }

    /**
     * Extract using the given stream, sending files to a generic FileReceiver
     *
     * @param compressedStream       Stream containing data to extract
     *
     * @return whether file was successfully extracted
     */
    public boolean extract(InputStream compressedStream, FileReceiver fileReceiver) {

        // onStart and onComplete always come as a pair around extractInternal, whether it succeeds
        // or fails.
        notifyListenerOnStart();
        boolean success = extractInternal(compressedStream, fileReceiver);
        notifyListenerOnComplete(this, success);
        return success;
    }


    public void setListener(Listener listener) {
        mListener = listener;
    }


    public abstract CompressedInputStream getCompressedStream(InputStream compressedStream);

    //----------------------------------------------------------------------------------------------
    // P R I V A T E    M E T H O D S

    private boolean extractInternal(InputStream compressedStream, FileReceiver fileReceiver) {

        // When preparation fails, the stream is never wrapped or closed here, so the caller still
        // owns it.
        if (!fileReceiver.prepareReceiving()) {
            return false;
        }

        // From here on the wrapper owns the stream, and the finally block closes it on every path,
        // including the early returns.
        CompressedInputStream compressedInputStream = getCompressedStream(compressedStream);

        try {

            while (true) {
                CompressedEntry entry = compressedInputStream.getNextEntry();
                if (entry == null) {
                    Log.verbose("no more entries in stream");
                    break;
                }

                // Paths are taken as the archive gives them, and the receiver decides whether they
                // are acceptable.
                String relativePath = entry.getRelativePath();

                if (entry.isDirectory()) {
                    // create directory
                    if (!fileReceiver.foundDirectory(relativePath)) {
                        return false;
                    }
                } else {
                    // create file

                    // check listener to see if we should extract this file
                    if (!shouldExtractFileEntry(entry)) {
                        Log.debug("Skipping file '" + entry.getRelativePath() + "'.");
                        // Skipped data is not read here, and the next getNextEntry call moves past
                        // it.
                        continue;
                    }

                    Log.debug("Extracting file '" + entry.getRelativePath() + "'.");

                    if (!fileReceiver.beginReceivingFile(relativePath)) {
                        return false;
                    }

                    int bytesRead;
                    // One 8 KiB buffer per file, and each chunk is only valid until the next read
                    // because the receiver's data is ephemeral.
                    byte[] tmp = new byte[BUFFER_MAX];
                    while (true) {
                        // The read stops at the end of the current entry rather than the whole
                        // archive, so -1 marks the end of this file.
                        bytesRead = compressedInputStream.read(tmp, 0, tmp.length);
                        if (bytesRead == -1) {
                            break;
                        }

                        // A failure here returns without endReceivingFile, which leaves the
                        // receiver holding an open temp stream and its state fields set.
                        if (!fileReceiver.takeEphemeralFileData(tmp, 0, bytesRead)) {
                            return false;
                        }
                    }

                    if (!fileReceiver.endReceivingFile()) {
                        return false;
                    }
                    // The listener hears about a file only after the receiver has committed it.
                    notifyListenerOnExtractedFile(relativePath);
                }
            }

            return true;

        } catch (IOException exception) {
            Log.error("Extract failed: " + exception.getMessage(), exception);
            return false;
        } finally {
            IOUtils.closeQuietly(compressedInputStream);
        }

    }



    //----------------------------------------------------------------------------------------------
    // P U B L I C    I N N E R    C L A S S E S

    public abstract static class CompressedInputStream implements Closeable {
        /**
         * The argument is ignored here, and subclasses keep their own reference to it.
         */
        public CompressedInputStream(InputStream in) { }
        public abstract CompressedEntry getNextEntry() throws IOException;
        @Override
        public abstract void close() throws IOException;
        public abstract int read(byte b[], int off, int len) throws IOException;
    }

    public abstract static class CompressedEntry {
        public abstract String getRelativePath();
        public abstract boolean isDirectory();
        public abstract long getSize();
        public String getFileName() {
            String relativePath = getRelativePath();

            // The platform separator is used, so on Unix a name like "a\b.txt" is returned whole.
            int lastSep = relativePath.lastIndexOf(File.separatorChar);
            if (lastSep == -1) {
                return relativePath;
            } else {
                return relativePath.substring(lastSep + 1);
            }
        }

    }

    public abstract static class Listener {
        public void onStart() { }
        public void onComplete(Extractor extractor, boolean success) { }
        public void onExtractedFile(String relativePath) { }
        /**
         * The size estimate can be -1 when the archive does not record it, for example a zip entry
         * written with a data descriptor.
         */
        public boolean shouldExtractFile(String relativePath, long fileSizeEstimate) { return true; }
    }

    /**
     * Call order per file is beginReceivingFile, zero or more takeEphemeralFileData calls, then
     * endReceivingFile. Any false aborts the whole extraction.
     */
    public interface FileReceiver {
        boolean prepareReceiving();
        boolean beginReceivingFile(String relativePath);
        boolean takeEphemeralFileData(byte[] dataBytes, int offset, int numBytes);
        boolean endReceivingFile();
        boolean foundDirectory(String relativePath);
    }

    /**
     * Writes each file to a temp file next to its target and renames it into place on end, so a
     * half-written file never carries the final name. It handles one file at a time.
     */
    public static class FileSystemFileReceiver implements FileReceiver {

        public final File mDestinationBaseDir;

        public File mTempFile = null;
        public File mDestinationFile = null;
        public BufferedOutputStream mFileOutputStream = null;

        public FileSystemFileReceiver(File destinationBaseDir) {
            mDestinationBaseDir = destinationBaseDir;
        }

        @Override
        public boolean prepareReceiving() {
            // An existing directory is reused, and files already in it are replaced or left alone.
            if (mDestinationBaseDir.exists() && mDestinationBaseDir.isFile()) {
                Log.error("Cannot extract to destination - path exists and is a file: " + mDestinationBaseDir);
                return false;
            }

            if (!mDestinationBaseDir.exists()) {
                if (!mDestinationBaseDir.mkdirs()) {
                    Log.error("Couldn't create destination directory at " + mDestinationBaseDir);
                    return false;
                }
            }

            Log.debug("Extracting to " + mDestinationBaseDir);

            return true;
        }

        /**
         * Prepare our temp output stream
         *
         * @param relativePath
         *
         * @return if we could appropriately create an output context
         */
        @Override
        public boolean beginReceivingFile(String relativePath) {
            // These asserts require that the previous file was ended. A failed
            // takeEphemeralFileData leaves the state set and would trip them on reuse.
            Assertions.assertTrue(mTempFile == null);
            Assertions.assertTrue(mDestinationFile == null);
            Assertions.assertTrue(mFileOutputStream == null);

            mDestinationFile = new File(mDestinationBaseDir, relativePath);

            // reject entries that would end up outside the destination directory
            if (!isInsideBaseDir(mDestinationFile)) {
                Log.error("Entry is outside the destination directory: " + relativePath);
                return false;
            }

            // createIntermediate subdirectories if necessary
            File dir = mDestinationFile.getParentFile();
            if (!createDirectoriesIfNeeded(dir)) {
                Log.error("Could not create directory: " + dir.getAbsolutePath());
                return false;
            }

            try {
                // The temp file is created in the target's own directory so the later rename stays
                // on one filesystem. For "doc.txt" it is named like "doc.txt-123.tmp".
                String prefix = mDestinationFile.getName() + "-";
                if (prefix.length() < 3) {
                    prefix += "--";
                }
                mTempFile = File.createTempFile(prefix, null, dir);
                mFileOutputStream = new BufferedOutputStream(new FileOutputStream(mTempFile), BUFFER_MAX);
                return true;
            } catch (IOException e) {
                Log.error("Couldn't create temp file", e);
                return false;
            }
        }

        /**
         * Finish up our temp output stream and if it was successfully created
         * rename it to our destination file name, replacing
         * it in the process. If any step fails then we
         * consider the process a complete failure and
         * return false.
         *
         * @return successful or not
         */
        @Override
        public boolean endReceivingFile() {
            Assertions.assertTrue(mFileOutputStream != null);
            Assertions.assertTrue(mDestinationFile != null);

            boolean closed = true;
            try {
                mFileOutputStream.close();
            } catch (IOException e) {
                Log.error("Couldn't finish writing temp file", e);
                closed = false;
            }
            // The existing target is deleted first because renameTo may not replace an existing
            // file on every platform. If the rename then fails, the old file is gone.
            if (closed) {
                mDestinationFile.delete();
            }

            File temp = mTempFile;
            File dest = mDestinationFile;

            // State is cleared before the rename, so the receiver is ready for the next file even
            // when this one fails.
            mTempFile = null;
            mDestinationFile = null;
            mFileOutputStream = null;

            if (!closed) {
                if (temp != null) {
                    temp.delete();
                }
                return false;
            }

            if (temp == null) {
                return true;
            }

            if (!temp.renameTo(dest)) {
                Log.error(String.format("failed to rename %s -> %s, exiting extractInternal", temp, dest));
                return false;
            }

            return true;
        }

        @Override
        public boolean foundDirectory(String relativePath) {
            Assertions.assertTrue(mTempFile == null);
            Assertions.assertTrue(mDestinationFile == null);
            Assertions.assertTrue(mFileOutputStream == null);

            File dir = new File(mDestinationBaseDir, relativePath);

            // reject entries that would end up outside the destination directory
            if (!isInsideBaseDir(dir)) {
                Log.error("Entry is outside the destination directory: " + relativePath);
                return false;
            }

            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.error("Couldn't create destination directory for file: " + dir);
                    return false;
                }
            }
            return true;
        }

        /**
         * Take a piece of ephemeral data and write it
         * out to some temporary context
         *
         * @param dataBytes
         * @param numBytes
         *
         * @return success
         */
        @Override
        public boolean takeEphemeralFileData(byte[] dataBytes, int offset, int numBytes) {
            Assertions.assertTrue(mFileOutputStream != null);
            try {
                mFileOutputStream.write(dataBytes, offset, numBytes);
                return true;
            } catch (IOException e) {
                Log.error("Couldn't create write data to file", e);
                return false;
            }
        }


        private boolean isInsideBaseDir(File file) {
            try {
                String basePath = mDestinationBaseDir.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // The separator suffix stops a sibling like "/out2" from matching the base "/out".
                return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
            } catch (IOException e) {
                Log.error("Couldn't resolve path: " + file, e);
                return false;
            }
        }

        private static boolean createDirectoriesIfNeeded(File destinationFile) {
            if (!destinationFile.exists()) {
                if (!destinationFile.mkdirs()) {
                    return false;
                }
            }
            return true;
        }
    }


    //----------------------------------------------------------------------------------------------
    // E V E N T    L I S T E N E R  C A L L S

    private void notifyListenerOnStart() {
        if (mListener != null) {
            mListener.onStart();
        }
    }

    private void notifyListenerOnComplete(Extractor extractor, boolean success) {
        if (mListener != null) {
            mListener.onComplete(extractor, success);
        }
    }

    private void notifyListenerOnExtractedFile(String relativePath) {
        if (mListener != null) {
            mListener.onExtractedFile(relativePath);
        }
    }

    private boolean shouldExtractFileEntry(CompressedEntry entry) {
        if (mListener != null) {
            return mListener.shouldExtractFile(entry.getRelativePath(), entry.getSize());
        } else {
            return true;
        }
    }

}
