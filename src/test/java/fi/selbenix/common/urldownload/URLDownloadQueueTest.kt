/*
 * Runs URLDownloadQueue downloads against a LocalHttpServer. For /echo the server answers with the
 * request method and body. For any other path it serves 200,000 patterned bytes, dropping the
 * connection halfway unless the request carries a Range header. run attaches a completion
 * listener, queues the download and waits on the main looper until the listener reports, then
 * returns the success flag and error. The tests cover a POST kept in memory, resuming a dropped
 * file download, a refused connection and a write that fails.
 */
package fi.selbenix.common.urldownload

import android.app.Application
import fi.selbenix.common.LocalHttpServer
import fi.selbenix.common.awaitOnMainLooper
import fi.selbenix.common.respond
import java.io.File
import java.net.ServerSocket
import java.net.URL
import org.chromium.net.NetworkException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class URLDownloadQueueTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * The bytes vary by position, so a resumed download joined at the wrong offset fails the array
     * comparison.
     */
    private val data = ByteArray(200_000) { (it % 251).toByte() }
    private val server = LocalHttpServer { exchange ->
        val range = exchange.requestHeaders.getFirst("Range")
        when {
            // The echo answer uses the body of the last received request, so it reflects what was
            // just posted, and it sets the ETag the test reads back.
            exchange.requestURI.path == "/echo" -> exchange.respond(200,
                "${exchange.requestMethod} ${String(received.last().body)}".toByteArray(), "ETag" to "\"v1\"")
            range == null -> {
                // The connection drops halfway through the body.
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.write(data, 0, data.size / 2)
                exchange.responseBody.flush()
                throw IllegalStateException("connection dropped")
            }
            else -> {
                // Only the open-ended "bytes=N-" form is parsed, and any other form would throw
                // NumberFormatException. For example, "bytes=100000-" gives a start of 100000.
                val start = range.removePrefix("bytes=").removeSuffix("-").toInt()
                // Answers 206 with the bytes from the start offset to the end, and a Content-Range
                // that names the full 200,000-byte total.
                exchange.respond(206, data.copyOfRange(start, data.size), "Content-Range" to "bytes $start-${data.size - 1}/${data.size}")
            }
        }
    }
    private val queue = URLDownloadQueue("test", RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = server.stop()

    /**
     * Blocks until the listener has reported, so each test gets the finished download back.
     */
    private fun run(download: URLDownload): Pair<Boolean, Exception?> {
        var result: Pair<Boolean, Exception?>? = null
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, didSucceed: Boolean, err: Exception?) {
                result = didSucceed to err
            }
        })
        queue.queueDownload(download)
        awaitOnMainLooper { result != null }
        return result!!
    }

    @Test
    fun postsABodyAndKeepsTheAnswerInMemory() {
        val download = queue.urlDownloadFactory.downloadToMemory(URL(server.url("/echo")))
        download.requestMethod = URLDownload.RequestMethod.POST
        download.bytesToUpload = "hello".toByteArray()
        download.setRequestHeader("X-Test", "1")

        assertEquals(true to null, run(download))
        assertEquals("POST hello", download.responseAsUTF8String)
        assertEquals(200, download.httpStatusCode)
        assertEquals("\"v1\"", download.etag)
        val request = server.received.single()
        // The body was uploaded without a content type being set, and it arrives as
        // application/octet-stream.
        assertEquals("application/octet-stream", request.headers.getFirst("Content-Type"))
        assertEquals("1", request.headers.getFirst("X-Test"))
    }

    @Test
    fun resumesADroppedFileDownloadWithARangeRequest() {
        // The parent directories do not exist yet, so the download has to create them.
        val file = File(folder.root, "new/dir/data.bin")
        val download = queue.urlDownloadFactory.downloadToFile(URL(server.url("/data.bin")), file)

        assertEquals(true to null, run(download))
        assertArrayEquals(data, file.readBytes())
        // The status is that of the last response, the 206 range answer, while receivedTotalLength
        // counts the whole file across both responses.
        assertEquals(206, download.httpStatusCode)
        assertEquals(data.size.toLong(), download.receivedTotalLength)
        val ranges = server.received.map { it.headers.getFirst("Range") }
        assertNull(ranges.first())
        // The first request had no Range header, and the resume asks from a non-zero offset.
        assertTrue(ranges.last(), ranges.last()!!.matches(Regex("bytes=[1-9][0-9]*-")))
    }

    @Test
    fun reportsARefusedConnectionAsAFailure() {
        // Binds a free port and then closes it, so nothing listens there and the connection is
        // refused.
        val port = ServerSocket(0).use { it.localPort }
        val download = queue.urlDownloadFactory.downloadToMemory(URL("http://127.0.0.1:$port/"))
        // With no retries, the first refusal ends the download and reaches the listener.
        download.maxRetryCount = 0

        val (success, error) = run(download)
        assertFalse(success)
        assertEquals(NetworkException.ERROR_CONNECTION_REFUSED, (error as NetworkException).errorCode)
    }

    @Test
    fun reportsAFileDownloadWhoseWriteFailsAsAFailure() {
        // Every write to /dev/full fails, as on a full disk.
        val download = queue.urlDownloadFactory.downloadToFile(URL(server.url("/echo")), File("/dev/full"))
        // Without retries, the first failed write ends the download.
        download.maxRetryCount = 0

        assertFalse(run(download).first)
    }
}
