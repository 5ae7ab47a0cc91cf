/*
 * Shows one article's front image in a given ImageView, loading it through the shared images store
 * and Picasso. loadArticleFrontImage records the requested path and asks the store to load it. The
 * store then calls imageAvailableAtPath, which looks up the stored file and, on the UI thread,
 * swaps the view's image if that path is still the one requested. invalidate stops further updates
 * until the next loadArticleFrontImage, and the placeholder methods draw an asset pack file
 * instead.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.widget.ImageView

import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.util.PicassoHolder

class NewsFeedFrontImageLoader(
    private val imagesStore: NewsFeedFrontImagesStore,
    private val pathProvider: (String) -> String,
    val imageView: ImageView,
    private val assetPack: AssetPack?
) : NewsFeedFrontImagesStore.NewsFeedFrontImagesStoreListener {
    private val picasso = PicassoHolder.picasso
    private val mainThreadExecutor = UiThreadExecutor
    /**
     * Set by invalidate and cleared by loadArticleFrontImage; while true, store callbacks are
     * ignored.
     */
    private var invalidated = false
    private var requestedImagePath: String? = null

    init {
        imagesStore.addListener(this)
    }

    override fun imageAvailableAtPath(path: String) {
        if (invalidated) {
            return
        }

        // The store notifies every registered listener, so only the callback for this loader's
        // current path goes on.
        if (requestedImagePath != path) {
            return
        }

        imagesStore.storedImagePath(path) { imagePathInStore ->
            if (imagePathInStore == null) {
                return@storedImagePath
            }

            mainThreadExecutor.execute {
                // Checked again on the UI thread because the view may have been given another
                // article or invalidated while the stored path was being looked up.
                if (requestedImagePath != path || invalidated) {
                    return@execute
                }

                picasso.success { it.cancelRequest(imageView) }
                loadImageFromPath(imagePathInStore)
            }
        }
    }

    fun invalidate() {
        invalidated = true
        picasso.success { it.cancelRequest(imageView) }
    }

    fun loadArticleFrontImage(article: NewsArticle) {
        val path = pathProvider.invoke(article.uuid().toString())

        // Clearing only on a path change keeps the shown image when the same article is bound
        // again.
        if (requestedImagePath != path) {
            picasso.success { it.cancelRequest(imageView) }
            imageView.setImageDrawable(null)
        }

        requestedImagePath = path
        invalidated = false
        imagesStore.loadImage(path)
    }

    fun loadPlaceholder() {
        val placeholderImagePath = assetPack?.getFilePath("list_image_placeholder_small_two_column.png")
        if (placeholderImagePath != null) {
            loadImageFromPath(placeholderImagePath)
        }
    }

    fun placeholderIsAvailable() = assetPack?.getFilePath("list_image_placeholder_small_two_column.png") != null

    private fun loadImageFromPath(path: String) {
        picasso.success {
            val builder = it.load("file://$path")
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()

            // Keep showing the current image until the new one has loaded
            val currentImage = imageView.drawable
            if (currentImage != null) {
                builder.placeholder(currentImage)
                builder.noFade()
            }

            builder.into(imageView, null)
        }
    }
}
