/*
 * Implements an InputStream that a writer thread feeds by handing over whole byte arrays through
 * receive(), which keeps a reference to the caller's array; the reader thread's read methods then
 * take bytes straight from that array. Only one array is held at a time. receive() first waits in
 * waitUntilAllDataConsumed() until the previous array is drained, and each read waits in
 * waitForDataToConsume() until an array arrives. mEmptyBufferLock wakes waiting readers and
 * mFullBufferLock wakes the waiting writer, and each wait times out after one second so the flags
 * are checked again. The writer ends the stream with markAllBytesReceived(), and close() stops
 * both sides.
 */
package fi.selbenix.maggio.reader.loading;

import java.io.IOException;
import java.io.InputStream;

public class NoCopyInputStream extends InputStream {

    /**
     * Array stored by receive(); the writer must leave it unchanged until the next receive() or
     * waitUntilAllDataConsumed() returns, because reads still index into it.
     */
    private byte[] mBuffer;
    /**
     * Index of the next unread byte; together with mBufferLength it is reset to -1 once the array
     * is drained.
     */
    private int mBufferOffset;
    private int mBufferLength;
    /**
     * True while an array holds unread bytes; the writer waits for it to turn false and the reader
     * waits for it to turn true.
     */
    private volatile boolean mHasData;

    private Object mEmptyBufferLock = new Object();
    private Object mFullBufferLock = new Object();

    private volatile boolean mIsClosed;
    private volatile boolean mAllDataReceived;

    /**
     * Runs under this object's monitor from a read that took the last byte; clearing mBuffer lets
     * the null check in receive() pass for the next array.
     */
    private void notifyAllDataConsumed() {
        mBuffer = null;
        mBufferLength = -1;
        mBufferOffset = -1;
        mHasData = false;

        synchronized (mFullBufferLock) {
            mFullBufferLock.notifyAll();
        }
    }

    /**
     * Wakes both sides so that they check mIsClosed and mAllDataReceived again instead of sleeping
     * out the timeout.
     */
    private void notifyBufferLocks() {
        synchronized (mEmptyBufferLock) {
            mEmptyBufferLock.notifyAll();
        }
        synchronized (mFullBufferLock) {
            mFullBufferLock.notifyAll();
        }
    }

    private void waitForDataToConsume() {
        // Also returns once all data is marked received, even if an array still has bytes; the
        // read methods decide from mBufferLength what to do next.
        if (mIsClosed || mAllDataReceived) return;
        boolean dataReceived = false;
        while (!mIsClosed && !mAllDataReceived && !dataReceived) { //Exit if buffer received new data
            synchronized (this) {
                dataReceived = mHasData;
            }
            if (!dataReceived) {
                try {
                    synchronized (mEmptyBufferLock) {
                        // The timeout covers a notify that happens before this wait starts, since
                        // mHasData is read outside this monitor.
                        mEmptyBufferLock.wait(1000);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only printed and the loop keeps waiting.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("Unsupported operation");
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return super.skip(byteCount);
    }

    @Override
    public int available() throws IOException {
        synchronized (this) {
            // After receive(buf, 4, 10) and three single-byte reads this returns 7; the -1 left
            // after draining reports as 0.
            int length = mHasData ? mBufferLength : 0;
            return length >= 0 ? length : 0;
        }
    }

    @Override
    public void close() throws IOException {
        // The flag is set before the notify so that woken threads see it when they check again.
        mIsClosed = true;
        super.close();
        synchronized (this) {
            notifyBufferLocks();
        }
    }

    /** Called from the writer thread so that the reader thread knows all data has been received
     */
    public void markAllBytesReceived() {
        mAllDataReceived = true;
        synchronized (this) {
            notifyBufferLocks();
        }
    }

    /** Called from the writer thread - set this object's internal buffer. Blocks until all
     * data has been processed (or stream is closed)
     */
    public void receive(byte[] buffer, int offset, int length) {
        if (mAllDataReceived || mIsClosed)
            throw new IllegalStateException("Writing to stream after it has been closed, mAllDataReceived: " + mAllDataReceived + ", mIsClosed: " + mIsClosed);

        waitUntilAllDataConsumed(); //Ensure the previous buffer is consumed before replacing the buffer

        // If the stream was closed while waiting, the new array is dropped without an error.
        if (mIsClosed) return;

        if (mAllDataReceived)
            throw new IllegalStateException("Writing to stream after it has been closed");

        if (offset + length > buffer.length) {
            throw new IllegalArgumentException("Offset + length is longer than actual byte buffer");
        }
        synchronized (this) {
            // A second writer whose array is still pending trips this check.
            if (mBuffer != null || mHasData) {
                throw new IllegalStateException("Buffer is not null, maybe stream is written to from two threads");
            }
            mBuffer = buffer;
            mBufferOffset = offset;
            mBufferLength = length;
            mHasData = true;
        }
        // Wakes a reader that is blocked in waitForDataToConsume().
        synchronized (mEmptyBufferLock) {
            mEmptyBufferLock.notifyAll();
        }
    }

    /** Wait until all bytes have been received or there is no data to be consumed
     */
    public void waitUntilAllDataConsumed() {

        boolean dataConsumed = false;
        while (!mIsClosed && !mAllDataReceived && !dataConsumed) { //Exit if buffer was consumed

            synchronized (this) {
                dataConsumed = !mHasData;
            }

            if (!dataConsumed) { //Exit if buffer was consumed
                try {
                    synchronized (mFullBufferLock) {
                        mFullBufferLock.wait(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read() throws IOException {
        waitForDataToConsume();
        if (mIsClosed) {
            return -1;
        }
        synchronized (this) {
            // mBufferLength is -1 after draining, so end of stream is reported only when all data
            // is marked received and nothing is left; an array with unread bytes is still served.
            if (mAllDataReceived && mBufferLength <= 0) { //Already stopping read operations, as all data has been received
                return -1;
            }
            else if (mHasData && mBufferLength > 0 && mBuffer != null && mBufferOffset >= 0) {
                int nextByteIndex = mBufferOffset;
                byte nextByte = mBuffer[nextByteIndex];
                int newBufferLength = mBufferLength-1;
                mBufferLength = newBufferLength;
                mBufferOffset = (nextByteIndex + 1);

                if (newBufferLength > 0) {
                    if (mBufferOffset + newBufferLength > mBuffer.length) { //Ensure memory writes are within mBufferLength borders
                        throw new IOException("Buffer offset going over buffer end");
                    }
                }

                if (newBufferLength == 0) {
                    notifyAllDataConsumed();
                }
                // Masking maps the signed byte to 0..255, so a 0xFF byte is not mistaken for the
                // -1 end of stream.
                return nextByte & 0xFF;
            }
            else {
                throw new IOException("Buffer empty");
            }
        }
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        // Unlike the usual InputStream contract, a zero-length request throws instead of returning
        // 0.
        if (buffer.length <= 0 || byteCount <= 0) {
            throw new IOException("Buffer or byte count is not at least 1");
        }
        if (buffer.length < byteOffset + byteCount) {
            throw new IOException("Buffer smaller than byteOffset + byteCount");
        }
        waitForDataToConsume();
        if (mIsClosed) {
            return -1;
        }
        synchronized (this) {
            if (mAllDataReceived && mBufferLength <= 0) { //Already stopping read operations, as all data has been received
                return -1;
            }
            else if (mHasData && mBufferLength > 0 && mBuffer != null && mBufferOffset >= 0) {

                // With 10 bytes remaining and byteCount 4, this copies 4, moves the offset by 4
                // and leaves 6; a following read of 16 copies those 6 and drains the array.
                int bytesToRead = Math.min(byteCount, mBufferLength);
                int nextByteIndex = mBufferOffset;
                // Local reference held because notifyAllDataConsumed() sets mBuffer to null before
                // the copy below.
                byte[] sourceArray = mBuffer;
                int newBufferLength = mBufferLength - bytesToRead;
                mBufferLength = newBufferLength;
                mBufferOffset = (nextByteIndex + bytesToRead);

                if (newBufferLength < 0) {
                    throw new IOException("Buffer underflow");
                }
                if (newBufferLength > 0) {
                    if (mBufferOffset + newBufferLength > mBuffer.length) { //Ensure memory writes are within mBufferLength borders
                        throw new IOException("Buffer offset going over buffer end");
                    }
                }
                if (newBufferLength == 0) {
                    notifyAllDataConsumed();
                }
                if (sourceArray.length < nextByteIndex + bytesToRead) { //Ensure array does not go over the amount of data
                    throw new IOException("Copy logic error: source too small");
                }
                if (buffer.length - byteOffset < bytesToRead || byteCount < bytesToRead) { //Ensure array does not go over the amount of data
                    throw new IOException("Copy logic error: destination too small");
                }
                // The copy stays inside this monitor, so a writer woken by the drain blocks in
                // receive() until it finishes and cannot replace the fields first.
                System.arraycopy(sourceArray, nextByteIndex, buffer, byteOffset, bytesToRead);
                return bytesToRead;
            }
            else {
                throw new IOException("Buffer empty");
            }
        }
    }

}
