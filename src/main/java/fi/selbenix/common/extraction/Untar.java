/*
 * Adapts Apache Commons Compress tar reading to the Extractor contract. Extractor gets a wrapper
 * from getCompressedStream and pulls entries through getNextEntry. It reads each file's bytes
 * through read until -1, then closes the wrapper.
 */
package fi.selbenix.common.extraction;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class Untar extends Extractor {
    @Override
    public CompressedInputStream getCompressedStream(InputStream compressedStream) {
        return new UntarCompressedInputStream(compressedStream);
    }

    public class UntarCompressedInputStream extends Extractor.CompressedInputStream {

        /**
         * Sole reader of the archive, since the base class constructor keeps nothing of the stream
         * it is given.
         */
        private TarArchiveInputStream mTarInputStream;

        public UntarCompressedInputStream(InputStream in) {
            super(in);
            mTarInputStream = new TarArchiveInputStream(in);
        }

        @Override
        public CompressedEntry getNextEntry() throws IOException {
            // Skips any unread data of the previous entry; null marks the end of the archive,
            // which stops Extractor's entry loop.
            TarArchiveEntry tarArchiveEntry = mTarInputStream.getNextTarEntry();
            if (tarArchiveEntry == null) {
                return null;
            } else {
                return new UntarCompressedEntry(tarArchiveEntry);
            }
        }

        @Override
        public void close() throws IOException {
            mTarInputStream.close();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return mTarInputStream.read(b, off, len);
        }
    }

    public class UntarCompressedEntry extends Extractor.CompressedEntry {

        private TarArchiveEntry mTarEntry;

        private UntarCompressedEntry(TarArchiveEntry tarArchiveEntry) {
            mTarEntry = tarArchiveEntry;
        }

        @Override
        public String getRelativePath() {
            return mTarEntry.getName();
        }

        @Override
        public boolean isDirectory() {
            return mTarEntry.isDirectory();
        }

        @Override
        public long getSize() {
            return mTarEntry.getSize();
        }
    }
}
