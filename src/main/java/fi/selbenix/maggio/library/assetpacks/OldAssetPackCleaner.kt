/*
 * Deletes every sibling of the current asset pack's directory except that directory and its
 * manifest file, working on the filesystem executor.
 */
package fi.selbenix.maggio.library.assetpacks

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log

import java.io.File
import java.util.concurrent.Executor

class OldAssetPackCleaner {
    private val fsExecutor: Executor = ExecutorPool.fsExecutor

    fun cleanOtherAssetPacks(assetPack: AssetPack?) {
        // A null pack or null assetsDir returns at once and deletes nothing.
        val currentAssetPackDir = assetPack?.assetsDir ?: return
        fsExecutor.execute {
            try {
                val currentAssetPack = File(currentAssetPackDir)
                val currentAssetPackName = currentAssetPack.name
                val assetPacksParent = currentAssetPack.parentFile ?: return@execute

                // A null listing is treated as empty.
                for (otherFile in assetPacksParent.listFiles().orEmpty()) {
                    val otherAssetPackName = otherFile.name
                    if (otherFile.isDirectory) {
                        if (otherAssetPackName != currentAssetPackName) {
                            Helpers.deleteDirectory(otherFile)
                        }
                    } else {
                        // Manifests carry the bare name, so adding "-assets" matches them to their
                        // directory. For example, file X is kept when the current directory is
                        // X-assets.
                        val otherManifestName = otherAssetPackName + "-assets"
                        if (otherManifestName != currentAssetPackName) {
                            otherFile.delete()
                        }
                    }
                }
            } catch (exception: Exception) {
                Log.error("Unable to clean old asset packs: $exception")
            }
        }
    }
}
