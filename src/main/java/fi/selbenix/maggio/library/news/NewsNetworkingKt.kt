/*
 * Stream-copying helper that NewsNetworking uses to buffer whole response bodies, visible to Java
 * as NewsNetworkingKt.
 */
@file:JvmName("NewsNetworkingKt")

package fi.selbenix.maggio.library.news

import java.io.InputStream
import java.io.OutputStream

// Copies the whole input into the output, then closes both streams
internal fun download(inputStream: InputStream, outputStream: OutputStream) {
    val readBuffer = ByteArray(8192)
    try {
        var downloadSize: Int
        // The also assigns the byte count before it is compared, and -1 marks end of stream.
        while (inputStream.read(readBuffer).also { downloadSize = it } != -1) {
            outputStream.write(readBuffer, 0, downloadSize)
        }
    } finally {
        // Runs even if a read fails. The output is flushed and closed before the input.
        outputStream.flush()
        outputStream.close()
        inputStream.close()
    }
}
