/*
 * A process-wide holder that resolves paywall-related HTML screens from an AssetPack. Before any
 * lookup it copies an mraid.js file from a supplied provider into the pack's assets directory if
 * that file is absent there. configure sets both the pack and the provider, while updateAssetPack
 * swaps only the pack. The named screen properties are lazy, so each is resolved once against
 * whatever pack is set at first access. Only htmlFile sees later pack changes.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.assetpacks.AssetPack
import java.io.File

object AssetPackHtmlProvider {
    private var assetPack: AssetPack? = null
    private var mraidFileProvider: (() -> File?)? = null

    fun updateAssetPack(assetPack: AssetPack) {
        this.assetPack = assetPack
    }

    fun configure(
        assetPack: AssetPack,
        mraidFileProvider: () -> File?,
    ) {
        this.assetPack = assetPack

        this.mraidFileProvider = mraidFileProvider
    }

    fun htmlFile(name: String): File? {
        ensureMraidExists()
        return assetPack?.getFile(name)
    }

    fun isConfigured(): Boolean {
        return assetPack != null
    }

    /**
     * Does nothing if no provider was configured or if the provider returns null. An mraid.js that
     * already exists is never overwritten.
     */
    internal fun ensureMraidExists() {
        mraidFileProvider?.let { mraidFileProvider ->
            val source = mraidFileProvider()
            source?.let {
                val target = File(assetPack?.assetsDir, "mraid.js")
                if (!target.exists()) {
                    Helpers.copyFile(source, target)
                }
            }
        }
    }

    /**
     * The lazy value, null included, is computed on first access and reused afterwards, even if
     * configure or updateAssetPack runs later.
     */
    val meteredArticleOverlayFile: File? by lazy {
        ensureMraidExists()
        assetPack?.getFile("paymeter-overlay.html")
    }

    val welcomeScreenFile: File? by lazy {
        ensureMraidExists()
        assetPack?.getFile("first-launch-welcome-screen.html")
    }

    val paywallScreenFile: File? by lazy {
        ensureMraidExists()
        assetPack?.getFile("paywall.html")
    }

    val signInScreenFile: File? by lazy {
        ensureMraidExists()
        assetPack?.getFile("sign-in.html")
    }

    val paywallOverlayFile: File? by lazy {
        ensureMraidExists()
        assetPack?.getFile("paywall-overlay.html")
    }

    val registerFile: File? by lazy {
        ensureMraidExists()
        assetPack?.getFile("register.html")
    }
}
