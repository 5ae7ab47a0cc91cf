/*
 * Hands a consumer an InputStream before the file it will deliver exists. Reads wait on a one-shot
 * latch. fileIsOnDisk() later opens a buffered stream on the file and releases the latch, and all
 * three read overloads then delegate to that stream.
 */
package fi.selbenix.maggio.library.news.asset

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Reads block until fileIsOnDisk() has been called, waiting at most 60 seconds before reporting end of stream.
internal class BlockingFileInputStream : InputStream() {

    private var bufferedInputStream: BufferedInputStream? = null
    private val latch = CountDownLatch(1)

    /**
     * Closing before fileIsOnDisk() closes no underlying file, because the buffered stream has not
     * been created yet.
     */
    override fun close() {
        super.close()
        bufferedInputStream?.close()
    }

    /**
     * The stream is assigned before the latch is released, so a reader woken by countDown finds it
     * non-null.
     */
    fun fileIsOnDisk(file: File) {
        bufferedInputStream = BufferedInputStream(FileInputStream(file))
        if (latch.count > 0) {
            latch.countDown()
        }
    }

    override fun read(b: ByteArray?, off: Int, len: Int): Int {
        // The boolean result of await is ignored. The null check after it alone decides between
        // delegating and returning -1.
        if (bufferedInputStream == null) latch.await(60, TimeUnit.SECONDS)
        return bufferedInputStream?.read(b, off, len) ?: -1
    }

    override fun read(): Int {
        if (bufferedInputStream == null) latch.await(60, TimeUnit.SECONDS)
        return bufferedInputStream?.read() ?: -1
    }

    override fun read(b: ByteArray?): Int {
        if (bufferedInputStream == null) latch.await(60, TimeUnit.SECONDS)
        return bufferedInputStream?.read(b) ?: -1
    }

}
