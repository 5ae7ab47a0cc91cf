package fi.selbenix.maggio.library.news

import fi.selbenix.common.IntSize
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.Size
import java.net.URL
import kotlin.math.max

/**
 * Provides image URLs for the N3K module.
 */
class News3000ImageURLMaker(
    private val scaledURLMaker: ScaledURLMaker = ScaledURLMaker.default,
    screenSize: Size,
    private val screenScale: Int,
) {
    /**
     * Uses the longer side for both dimensions, so a 400x800 screen becomes 800x800 and SCREEN
     * images fit either orientation.
     */
    private var screenSize: Size = Size(max(screenSize.width, screenSize.height), max(screenSize.width, screenSize.height))

    data class ScaledURLMaker(
        val call: (URL, Size, Int, ScaledImageUrlProvider.ScaledImageMode) -> URL?,
    ) {
        companion object {
            val default = ScaledURLMaker(
                call = { url, size, scale, mode ->
                    try {
                        val urlString = ScaledImageUrlProvider.scaledImageUrl(
                            imageUrl = url.toString(),
                            targetSize = IntSize(size.width.toInt(), size.height.toInt()),
                            scale = scale,
                            mode = mode,
                        )
                        // Any exception from building or parsing the scaled URL yields null
                        // instead of propagating.
                        URL(urlString)
                    } catch (urlException: Exception) {
                        null
                    }
                }
            )
        }
    }

    /**
     * Gets the layout URL for an image.
     *
     * @param image The image for the display item.
     * @param screenScale The current screen scale.
     */
    fun layoutUrl(image: DisplayItem.Image, screenScale: Int): URL? {
        val url = image.url ?: return null
        return layoutUrl(
            url = url,
            size = image.size,
            screenScale = screenScale,
        )
    }

    fun urlForImage(image: DisplayItem.Image): URL? {
        val url = image.url ?: return null
        // SCREEN fits the image within the screen box, LAYOUT uses the image's own layout size,
        // NONE returns the original URL unscaled.
        return when (image.sizeParameters) {
            ImageNode.SizeParameters.SCREEN -> {
                val imageSize = image.size.aspectFitInEnclosing(screenSize)
                makeUrl(
                    url = url,
                    size = imageSize,
                    scale = screenScale,
                    mode = ScaledImageUrlProvider.ScaledImageMode.CROP,
                )
            }
            ImageNode.SizeParameters.LAYOUT -> {
                layoutUrl(
                    url = url,
                    size = image.size,
                    screenScale = screenScale,
                )
            }
            ImageNode.SizeParameters.NONE -> {
                url
            }
        }
    }

    /**
     * Gets the layout URL for an image URL.
     *
     * @param url The original image URL.
     * @param size The size of the layout in display points.
     * @param screenScale The screen scale.
     * @return A URL with layout scaling based on the provided size.
     */
    private fun layoutUrl(url: URL, size: Size, screenScale: Int): URL? {
        return makeUrl(url, size, screenScale, ScaledImageUrlProvider.ScaledImageMode.CROP)
    }

    /**
     * @param url The image's original URL.
     * @param size The size of the layout to display the image in (in display points).
     * @param scale The current screen scale.
     * @param mode The scaled image mode to use for the scaled URL.
     * @return A properly sized image URL for a given screen size.
     */
    private fun makeUrl(
        url: URL,
        size: Size,
        scale: Int,
        mode: ScaledImageUrlProvider.ScaledImageMode,
    ): URL? {
        // Sizes are rounded up before scaling so fractional points never produce an image smaller
        // than the layout.
        return scaledURLMaker.call(url, size.rounded(Size.RoundMode.UP), scale, mode)
    }

    /**
     * Use this method whenever the app size changes so that the correct size of image is pre-cached
     * as well as the correct size of URLs are generated.
     *
     * @param size The current app width & height in display points.
     */
    fun updateScreenSize(size: Size) {
        // Stored as given, without the square max-side conversion the constructor applies, so
        // later SCREEN sizes follow the actual aspect.
        screenSize = size
    }
}
