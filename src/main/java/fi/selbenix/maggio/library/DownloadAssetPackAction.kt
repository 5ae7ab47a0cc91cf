/*
 * A no-argument callback that starts the asset pack download and routes its outcome to the given
 * single emitter.
 */
package fi.selbenix.maggio.library

import android.app.Application
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.rxjava.SingleEmitter

internal class DownloadAssetPackAction(
    private val app: MaggioStandaloneApp,
    private val emitter: SingleEmitter<AssetPack>
) : () -> Unit {
    override fun invoke() {
        // The manifest URL is passed as null when the user profile has no app config.
        app.assetPackDownloader.downloadAssetPack(
            app.application,
            app.userProfile.appConfig?.assetPackManifestUrl,
            DownloadAssetPackResultHandler(app, emitter)
        )
    }
}
