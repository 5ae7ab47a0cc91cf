package fi.selbenix.maggio.library.util

import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Polls every 100 ms until the file at [filePath] exists, then runs
 * [completion] on [callbackExecutor]; [stop] ends the polling.
 */
class LocalFileObserver(
        private val filePath: String,
        private val executor: ScheduledExecutorService,
        private val callbackExecutor: Executor,
        private val completion: () -> Unit
    ) {
    @Volatile
    private var stopped = false

    init {
        // The first check runs on the constructing thread, so an already existing file completes
        // straight away.
        checkFile()
    }

    fun stop() {
        stopped = true
    }

    private fun checkFile() {
        if (stopped) {
            return
        }
        if (File(filePath).exists()) {
            callbackExecutor.execute(completion)
            return
        }

        // Rescheduling goes on with no limit until the file appears, stop is called or the
        // executor shuts down.
        executor.schedule(::checkFile, 100, TimeUnit.MILLISECONDS)
    }

}
