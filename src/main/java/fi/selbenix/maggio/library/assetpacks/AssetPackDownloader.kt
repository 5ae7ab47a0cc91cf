/*
 * Obtains a pack from a manifest URL and installs it in AssetPackHolder. It falls back to
 * noAssetPack when the URL is null or empty, when FetchHolder has no fetch instance, or when the
 * request yields no pack. After a request, other pack folders are handed to OldAssetPackCleaner
 * along with the result, which may be null, and the completion receives the request's up-to-date
 * flag.
 */
package fi.selbenix.maggio.library.assetpacks

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.util.FetchHolder
import java.io.File

class AssetPackDownloader {

    private val oldAssetPackCleaner = OldAssetPackCleaner()

    companion object {
        @JvmStatic
        fun assetPackRootFolder(context: Context) = File(context.filesDir, "MaggioAssets")
        fun oldAssetPackRootFolder(context: Context) = File(context.cacheDir, "MaggioAssets")
    }

    fun downloadAssetPack(context: Context, assetPackURL: String?, completion: (Boolean) -> Unit) {
        val fetch = FetchHolder.fetch
        if (assetPackURL?.isNotEmpty() != true || fetch == null) {
            AssetPackHolder.injectAssetPack(AssetPack.noAssetPack())
            // With nothing to download, the completion reports up to date.
            completion(true)
            return
        }

        val rootFolder = assetPackRootFolder(context).absolutePath
        val assetPackRequest = AssetPackRequest(
                manifestUrl = assetPackURL,
                baseDir = rootFolder,
                fetch = fetch,
                displayDpiScale = Helpers.getDisplayDpiScale(context),
                drawableTargetDensity = context.resources.displayMetrics
        )

        assetPackRequest.requestAssetPack { assetPack, isUpToDate ->
            if (assetPack != null) {
                AssetPackHolder.injectAssetPack(assetPack)

                AssetPackHtmlProvider.updateAssetPack(assetPack)
            } else {
                AssetPackHolder.injectAssetPack(AssetPack.noAssetPack())
            }

            oldAssetPackCleaner.cleanOtherAssetPacks(assetPack)

            completion(isUpToDate)
        }
    }
}
