/*
 * Serves a local file to an Android WebView even when the file is not written yet. create wraps a
 * BlockingFileInputStream in a WebResourceResponse right away. A task scheduled on the executor
 * then checks the path. It either releases the stream at once or registers a LocalFileObserver
 * whose callback releases it.
 */
package fi.selbenix.maggio.library.news.asset

import android.webkit.WebResourceResponse
import fi.selbenix.maggio.library.util.LocalFileObserver
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class NewsLocalFileResponse {

    companion object Factory {

        fun create(filePath: String, mimeType: String, executor: ScheduledExecutorService, callbackExecutor: Executor): WebResourceResponse {
            val fileInputStream = createFileWaitingInputStream(filePath, executor, callbackExecutor)

            // The encoding argument is passed as null.
            return WebResourceResponse(
                mimeType,
                null,
                fileInputStream
            )
        }

        private fun loadFromDisk(filePath: String, inputStream: BlockingFileInputStream, executorService: ScheduledExecutorService, backgroundExecutor: Executor) {
            // The File is built before the existence check, so the observer callback opens the
            // same path it was set up for.
            val file = File(filePath)
            if (file.exists()) {
                inputStream.fileIsOnDisk(file)
            } else {
                LocalFileObserver(filePath, executorService, backgroundExecutor) {
                    inputStream.fileIsOnDisk(file)
                }
            }
        }

        fun createFileWaitingInputStream(filePath: String, executor: ScheduledExecutorService, callbackExecutor: Executor): InputStream {
            val blockingInputStream = BlockingFileInputStream()

            // The check runs 1 ms later on the executor, so the response returns without
            // file-system work on the calling thread. Reads block in the stream meanwhile.
            executor.schedule({
                loadFromDisk(filePath, blockingInputStream, executor, callbackExecutor)
            }, 1, TimeUnit.MILLISECONDS)

            return blockingInputStream
        }
    }
}
