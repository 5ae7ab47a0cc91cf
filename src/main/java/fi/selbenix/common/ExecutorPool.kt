package fi.selbenix.common

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object ExecutorPool {
    val uiExecutor: Executor
    /**
     * Single thread, so tasks submitted here run one at a time in submission order.
     */
    val cpuExecutor: Executor
    val cpuPoolExecutor: Executor
    val fsExecutor: Executor
    val networkCpuPool: Executor

    init {
        uiExecutor = UiThreadExecutor
        cpuExecutor = Executors.newSingleThreadExecutor()
        // Cached pool grows a thread per concurrent task, with no upper bound.
        cpuPoolExecutor = Executors.newCachedThreadPool()
        // Use a single fs executor to avoid simultaneous filesystem access
        fsExecutor = Executors.newSingleThreadExecutor()
        // Use a dedicated pool for network requests, so they don't cause the CPU tasks to be backlogged
        networkCpuPool = Executors.newCachedThreadPool()
    }
}
