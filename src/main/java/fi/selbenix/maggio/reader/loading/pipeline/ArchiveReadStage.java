package fi.selbenix.maggio.reader.loading.pipeline;

import android.os.SystemClock;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.loading.DataProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The first pipe: reads the archive file, which may still be growing while it downloads, runs
 * each chunk through the data processor (for instance decryption) and writes the result into the
 * pipe towards the extract stage.
 *
 * The read ends when the known file size has been read; without a known size (neither an expected
 * length nor a file status size) it ends at the end of the file. While waiting for more data, the
 * stage fails if none arrives within the maximum data wait time (when one is set).
 */
public class ArchiveReadStage extends PipelineProcessor.AbstractPipe {

    /**
     * Pause between retries at the current end of a growing file; a 120 s maximum wait allows
     * about 2400 retries.
     */
    private static final long DATA_POLL_INTERVAL_MILLIS = 50;

    private final InputStream mInput;
    private final OutputStream mOutput;
    private final DataProcessor mDataProcessor;
    private long mExpectedLength;
    private FileStatus mFileStatus;
    private long mMaxDataWaitMillis;

    public ArchiveReadStage(InputStream input, OutputStream output, DataProcessor dataProcessor) {
        mInput = input;
        mOutput = output;
        mDataProcessor = dataProcessor;
    }

    public void setExpectedLength(long expectedLength) {
        mExpectedLength = expectedLength;
    }

    public void setFileStatus(FileStatus fileStatus) {
        mFileStatus = fileStatus;
    }

    public void setMaxDataWaitMillis(long maxDataWaitMillis) {
        mMaxDataWaitMillis = maxDataWaitMillis;
    }

    /**
     * The file size known now, or -1 when unknown; the file status wins over the expected length.
     */
    private long knownLength() {
        if (mFileStatus != null) {
            synchronized (mFileStatus) {
                // A size of 0 or less counts as not yet known.
                if (mFileStatus.totalFileSize > 0) {
                    return mFileStatus.totalFileSize;
                }
            }
        }
        return mExpectedLength > 0 ? mExpectedLength : -1;
    }

    @Override
    public Result process() throws Exception {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int[] processedOffsetAndLength = new int[2];
        long totalRead = 0;
        long lastDataTime = SystemClock.uptimeMillis();

        try {
            while (true) {
                // Asked on every pass since the size can be set while the read runs.
                long length = knownLength();
                if (length > 0 && totalRead >= length) {
                    break;
                }

                int toRead = buffer.length;
                // Reads never pass the known size: with 1000 bytes known and 900 read, at most 100
                // are asked for.
                if (length > 0 && length - totalRead < toRead) {
                    toRead = (int) (length - totalRead);
                }
                int read = mInput.read(buffer, 0, toRead);
                if (read < 0) {
                    // With a file status the size may still be set, and with a known size short of
                    // its end the file is still growing, so both keep waiting.
                    if (length <= 0 && mFileStatus == null) {
                        // Nothing tells that more is coming: the file is complete.
                        break;
                    }
                    // The download has not written more yet.
                    if (mMaxDataWaitMillis > 0 && SystemClock.uptimeMillis() - lastDataTime > mMaxDataWaitMillis) {
                        return Result.failure("no data received in " + mMaxDataWaitMillis + " ms");
                    }
                    // Thread.interrupted() clears the flag, and the exception ends the read
                    // instead of sleeping again.
                    if (Thread.interrupted()) {
                        throw new InterruptedException("archive read interrupted");
                    }
                    Thread.sleep(DATA_POLL_INTERVAL_MILLIS);
                    continue;
                }
                if (read == 0) {
                    continue;
                }
                // totalRead counts raw bytes from the file, before processing.
                lastDataTime = SystemClock.uptimeMillis();
                totalRead += read;

                byte[] processed = mDataProcessor.process(buffer, 0, read, processedOffsetAndLength);
                if (processed == null) {
                    return Result.failure("data processing failed");
                }
                mOutput.write(processed, processedOffsetAndLength[0], processedOffsetAndLength[1]);
            }

            // Called once, after the last chunk, for whatever the processor has left.
            byte[] remaining = mDataProcessor.processFinal();
            if (remaining != null && remaining.length > 0) {
                mOutput.write(remaining);
            }
            Log.debug("archive read stage read %d bytes", totalRead);
            return Result.success();
        } finally {
            closeQuietly(mInput);
            // Closing the pipe tells the extract stage that no more data is coming.
            closeQuietly(mOutput);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            Log.warn("close failed", e);
        }
    }
}
