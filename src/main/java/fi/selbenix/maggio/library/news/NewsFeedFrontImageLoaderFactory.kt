/*
 * Builds one front image loader per ImageView, all sharing this factory's store, path provider and
 * the asset pack read once when the factory is created.
 */
package fi.selbenix.maggio.library.news

import android.widget.ImageView

import fi.selbenix.maggio.library.assetpacks.AssetPackHolder

class NewsFeedFrontImageLoaderFactory(
    private val imagesStore: NewsFeedFrontImagesStore,
    private val pathProvider: (String) -> String
) {
    private val assetPack = AssetPackHolder.assetPack

    fun loader(imageView: ImageView) = NewsFeedFrontImageLoader(imagesStore, pathProvider, imageView, assetPack)
}
