@file:JvmName("AssetPackMigratorKt")

package fi.selbenix.maggio.library.assetpacks

import android.content.Context
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

/**
 * Moves pack data from the old cacheDir root to the filesDir root on fsExecutor and returns a
 * promise.
 */
fun migrateAssetPackDataIfNeeded(context: Context): Promise<Unit, Exception> {
    val deferred = deferred<Unit, Exception>()
    ExecutorPool.fsExecutor.execute {
        val oldRoot = AssetPackDownloader.oldAssetPackRootFolder(context)
        if (oldRoot.exists()) {
            val newRoot = AssetPackDownloader.assetPackRootFolder(context)
            // When the rename fails, the folder is copied and then the old one is deleted.
            val success = oldRoot.renameTo(newRoot)
            if (!success) { // if the renaming fails - it copies then removes the old folder
                Helpers.copyDirectory(oldRoot, newRoot)
                Helpers.deleteDirectory(oldRoot)
            }
        }
        // The promise is resolved whether or not an old folder existed, so callers can always
        // chain on it.
        deferred.resolve(Unit)
    }
    return deferred.promise
}
