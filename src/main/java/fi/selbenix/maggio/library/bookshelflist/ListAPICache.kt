/*
 * Stores the list data as a string in one file. Every disk access runs on the shared file-system
 * executor. Writes and deletes return at once without reporting a result. Reads deliver the
 * content, or the failure, through a Single.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.MaggioStandaloneAppDispatchRunnable
import fi.selbenix.rxjava.Single

import java.io.File
import java.util.concurrent.Executor

class ListAPICache(private val file: File) {
    private val fsExecutor: Executor = ExecutorPool.fsExecutor

    fun cache(data: String) {
        // Returns at once; no result or error from the write reaches the caller.
        fsExecutor.execute(MaggioStandaloneAppDispatchRunnable(this, data, 1))
    }

    fun read(): Single<String> =
        Single.create { emitter ->
            fsExecutor.execute {
                // A missing file surfaces as an error through the emitter
                try {
                    // The !! turns a null load result into an exception, and the catch then sends
                    // it to onError like any other failure, including a missing file.
                    emitter.onSuccess(Helpers.loadStringFromDisk(file)!!)
                } catch (e: Exception) {
                    emitter.onError(e)
                }
            }
        }

    fun delete() {
        fsExecutor.execute {
            // The boolean result is ignored, so deleting a file that does not exist fails
            // silently.
            file.delete()
        }
    }

    companion object {
        /**
         * Writes the list data to the cache's file; runs on the file-system executor.
         */
        @JvmStatic
        fun processKey(cache: ListAPICache, data: String) {
            // Being inside the companion object lets this static entry point reach the private
            // file field.
            Helpers.saveStringToDisk(cache.file, data)
        }
    }
}
