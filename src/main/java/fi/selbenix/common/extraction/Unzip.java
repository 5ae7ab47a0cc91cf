/*
 * Adapts java.util.zip streaming to the Extractor contract. The raw stream is buffered and read by
 * a ZipInputStream, and entries come back one at a time as thin UnzipCompressedEntry views. Each
 * entry's bytes are read until -1 before the next entry is requested.
 */
package fi.selbenix.common.extraction;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip extends Extractor {

    @Override
    public CompressedInputStream getCompressedStream(InputStream compressedStream) {
        return new UnzipCompressedInputStream(compressedStream);
    }

    public class UnzipCompressedInputStream extends Extractor.CompressedInputStream {

        private ZipInputStream mZipInputStream;

        public UnzipCompressedInputStream(InputStream in) {
            super(in);
            mZipInputStream = new ZipInputStream(new BufferedInputStream(in));
        }

        @Override
        public CompressedEntry getNextEntry() throws IOException {
            // Closes the previous entry and moves to the next local header; null means no entries
            // remain.
            ZipEntry zipEntry = mZipInputStream.getNextEntry();
            if (zipEntry == null) {
                return null;
            } else {
                return new UnzipCompressedEntry(zipEntry);
            }
        }

        @Override
        public void close() throws IOException {
            mZipInputStream.close();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return mZipInputStream.read(b, off, len);
        }
    }

    public class UnzipCompressedEntry extends Extractor.CompressedEntry {

        private ZipEntry mZipEntry;

        private UnzipCompressedEntry(ZipEntry zipEntry) {
            mZipEntry = zipEntry;
        }

        @Override
        public String getRelativePath() {
            return mZipEntry.getName();
        }

        @Override
        public boolean isDirectory() {
            return mZipEntry.isDirectory();
        }

        @Override
        public long getSize() {
            return mZipEntry.getSize();
        }
    }
}
