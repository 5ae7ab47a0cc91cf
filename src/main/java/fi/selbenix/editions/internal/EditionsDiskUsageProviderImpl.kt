package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.EditionsDiskUsageProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

internal class EditionsDiskUsageProviderImpl(
    private val context: Context,
    private val storageLocationProvider: () -> StorageOption,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor,
) : EditionsDiskUsageProvider {

    /**
     * Each subdirectory of the cache is taken as one edition; plain files are skipped, and a
     * missing or unlistable directory yields an empty list.
     */
    private fun onDiskEditionPaths(cacheDir: File?): List<String> {
        if (cacheDir == null || !cacheDir.exists()) return emptyList()
        val files = cacheDir.listFiles() ?: return emptyList()

        return files
            .filter { it.isDirectory }
            .map { it.absolutePath }
    }

    /**
     * Calculates the disk usage of a downloaded edition.
     *
     * If the edition is not found, the callback will be called with 0.
     * The callback will be called on the main thread.
     */
    override fun diskUsageByDownloadedEdition(
        editionId: UUID,
        callback: (Long) -> Unit
    ) = backgroundExecutor.execute {
        // The storage option is read on the background thread at call time, so a changed setting
        // applies to the next request.
        val cacheDir = DataStorage.issuesCacheDir(context, storageLocationProvider())

        if (cacheDir != null) {
            // Matches by substring of the path, so the first directory whose absolute path
            // contains the UUID text wins, in listFiles order, which has no guaranteed order.
            val diskPath = onDiskEditionPaths(cacheDir).firstOrNull {
                it.contains(editionId.toString())
            }

            if (diskPath != null) {
                val usage = Helpers.getFolderSize(File(diskPath))
                mainThreadExecutor.execute { callback.invoke(usage) }
            } else {
                mainThreadExecutor.execute { callback.invoke(0L) }
            }
        } else {
            mainThreadExecutor.execute { callback.invoke(0L) }
        }
    }

    /**
     * Calculates the total disk usage of all the downloaded editions in the local storage in bytes.
     * The callback will be called on the main thread.
     */
    override fun totalDiskUsageByDownloadedEditionsInBytes(
        callback: (Long) -> Unit
    ) = backgroundExecutor.execute {
        val cacheDir = DataStorage.issuesCacheDir(context, storageLocationProvider())

        if (cacheDir != null) {
            // Sums everything under the cache directory, including loose files that the
            // per-edition lookup ignores.
            val totalSum = Helpers.getFolderSize(cacheDir)
            mainThreadExecutor.execute { callback.invoke(totalSum) }
        } else {
            mainThreadExecutor.execute { callback.invoke(0L) }
        }
    }
}
