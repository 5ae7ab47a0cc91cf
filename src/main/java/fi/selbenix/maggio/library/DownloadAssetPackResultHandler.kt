/*
 * Turns the downloader's boolean result into a single result: on success it records the completed
 * launch step and emits the held asset pack, otherwise it logs the failure and emits the asset
 * pack launch error.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.rxjava.SingleEmitter

internal class DownloadAssetPackResultHandler(
    private val app: MaggioStandaloneApp,
    private val emitter: SingleEmitter<AssetPack>
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            app.launchLogListener.onStepCompleted(LaunchCompletedSteps.DOWNLOAD_ASSET_PACK.value)
            app.launchLogListener.onLogChanged("Downloading asset pack, done!")

            // A true flag alone is not enough: the pack is read from the shared holder, and if
            // none is there the emitter fails instead.
            AssetPackHolder.assetPack?.let(emitter::onSuccess)
                ?: emitter.onError(Exception("Promise succeeded but no asset pack found"))
        } else {
            app.launchLogListener.onLogChanged("Downloading asset pack, failed!")
            Log.error("could not get asset pack")
            emitter.onError(Exception(LaunchError.ASSET_PACK.code))
        }
    }
}
