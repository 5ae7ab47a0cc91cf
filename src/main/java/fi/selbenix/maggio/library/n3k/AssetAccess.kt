/*
 * Resolves asset names to raw bytes, font files and drawables through three injected lookup
 * functions. The companion builds them from an AssetPack, either calling it directly or going
 * through memoized caches, one per kind.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import android.util.LruCache
import fi.selbenix.maggio.library.assetpacks.AssetPack
import java.io.File

data class AssetAccess(
    private val dataForFile: (String) -> ByteArray?,
    private val fontFile: (String) -> File?,
    private val loadImage: (String) -> Drawable?,
) {
    fun data(name: String): ByteArray? = dataForFile(name)

    fun font(name: String): File? = fontFile(name)

    fun image(name: String): Drawable? = loadImage(name)

    companion object {
        @JvmStatic
        fun newWithAssetPack(assetPack: AssetPack) =
            AssetAccess(
                assetPack::getDataFile,
                assetPack::fontFile,
                assetPack::getDrawable,
            )

        // Each cache holds up to 20 entries. Null results are not stored, so a missing asset is
        // looked up again on every call.
        @JvmStatic
        fun newCachingWithAssetPack(assetPack: AssetPack) =
            AssetAccess(
                memoized(LruCache(20), assetPack::getDataFile),
                memoized(LruCache(20), assetPack::fontFile),
                memoized(LruCache(20), assetPack::getDrawable),
            )
    }
}
