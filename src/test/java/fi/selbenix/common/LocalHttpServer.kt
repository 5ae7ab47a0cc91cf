/*
 * Test helpers for download tests. LocalHttpServer records every request and then lets the handler
 * answer it. respond writes a status, headers and an optional body. awaitOnMainLooper keeps
 * running the main looper until a condition holds or a timeout passes.
 */
package fi.selbenix.common

import android.os.Looper
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** Test support: a plain HTTP server on 127.0.0.1:0 that records each request before [handler] answers it. */
class LocalHttpServer(private val handler: LocalHttpServer.(HttpExchange) -> Unit) {
    class Received(val method: String, val uri: String, val headers: Headers, val body: ByteArray)

    val received = CopyOnWriteArrayList<Received>()
    /**
     * Port 0 lets the system pick a free port, which url reads back from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        /**
         * The request body is read and recorded before the handler runs, so a handler cannot leave
         * it unread. Server threads append while the test reads, hence the copy-on-write list.
         */
        createContext("/") { exchange ->
            received += Received(exchange.requestMethod, exchange.requestURI.toString(), exchange.requestHeaders,
                exchange.requestBody.readBytes())
            handler(this@LocalHttpServer, exchange)
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun stop() = server.stop(0)
}

fun HttpExchange.respond(status: Int, body: ByteArray?, vararg headers: Pair<String, String>) {
    headers.forEach { (name, value) -> responseHeaders.add(name, value) }
    // A length of -1 tells HttpServer there is no body; a length of 0 would mean a chunked body
    // instead.
    sendResponseHeaders(status, if (body == null || body.isEmpty()) -1 else body.size.toLong())
    body?.let { responseBody.write(it) }
    close()
}

/** Runs the main looper (where download callbacks land) until [done], failing after [timeoutMs]. */
fun awaitOnMainLooper(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        // Idling runs the tasks already posted to the main looper; the sleep gives the server and
        // download threads time to post more.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
