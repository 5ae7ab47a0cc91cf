package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.assetpacks.AssetPack

/**
 * An abstraction above the actual asset pack so that [MergeCaller]
 * can access the assets it needs by file name.
 */
data class MergeAssetAccess(private val dataForFile: (String) -> ByteArray?) {
    /**
     * Returns null when the underlying lookup has no file of that name.
     */
    fun data(name: String): ByteArray? {
        return dataForFile.invoke(name)
    }

    companion object {
        @JvmStatic
        fun newWithAssetPack(assetPack: AssetPack): MergeAssetAccess =
            MergeAssetAccess(assetPack::getDataFile)
    }
}
