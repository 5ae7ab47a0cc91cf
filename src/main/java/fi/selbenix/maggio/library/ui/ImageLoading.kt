/*
 * Computes display sizes and loads cover images through the Picasso instance held by
 * PicassoHolder. The pixel size comes from the display's real size, and the dp size divides that
 * by the screen density. loadCoverImages builds three scaled URLs from one source URL. The main
 * URL is shown in the ImageView with placeholders, and the other two are fetched without a target.
 * Each Picasso call runs inside the block passed to success on the holder's picasso.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.graphics.drawable.InsetDrawable
import android.widget.ImageView
import fi.joroistenlehti.R
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.rx.success
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.getDrawableCompat
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.maggio.reader.util.DisplayResolution

/**
 * Given in dp and converted to pixels in maximumSizeForCoverThumbnail.
 */
private const val MAX_THUMBNAIL_WIDTH = 200

object ImageLoading {
@JvmStatic
fun displayResolution(context: Context): DisplayResolution {
    // The !! throws if no display is available, whereas displaySize tolerates a null display.
    val display = AndroidVersionUtils.display(context)!!
    return DisplayResolution(display, context)
}

@JvmStatic
fun displaySize(context: Context): IntSize {
    val display = AndroidVersionUtils.display(context)
    val size = Point()
    // With a null display the point keeps its default of zero, so the result is 0x0.
    display?.getRealSize(size)
    return IntSize(size.x, size.y)
}

@JvmStatic
fun displaySizeDP(context: Context): IntSize {
    val displaySize = displaySize(context)
    val density = context.resources.displayMetrics.density
    // Division truncates, so 1080x1920 px at density 2.75 gives 392x698 dp.
    return IntSize((displaySize.width / density).toInt(), (displaySize.height / density).toInt())
}

@JvmStatic
fun loadCoverImages(mainCoverSize: IntSize, alternateCoverSize: IntSize, thumbnailSize: IntSize, url: String, imageView: ImageView) {
    // All three URLs use factor 1 and STRETCH mode; only the requested size differs.
    val mainImageUrl = ScaledImageUrlProvider.scaledImageUrl(url, mainCoverSize, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
    loadImageWithPlaceholders(mainImageUrl, imageView)
    val alternateImageUrl = ScaledImageUrlProvider.scaledImageUrl(url, alternateCoverSize, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
    PicassoHolder.picasso.success { it.load(alternateImageUrl).fetch() } // Load into memory cache
    val thumbnailUrl = ScaledImageUrlProvider.scaledImageUrl(url, thumbnailSize, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
    PicassoHolder.picasso.success { it.load(thumbnailUrl).fetch() } // Load into memory cache
}

@JvmStatic
fun loadImageWithPlaceholders(url: String, imageView: ImageView) {
    PicassoHolder.picasso.success {
        // Picasso accepts either a placeholder resource or a drawable, not both, and throws if
        // both are set.
        it.load(url).placeholder(R.drawable.image_loading_indicator).error(R.drawable.image_loading_error)
            .into(imageView, null)
    }
}

@JvmStatic
@JvmOverloads
fun maximumSizeForCoverThumbnail(context: Context, size: IntSize, maxThumbnailWidth: Int = MAX_THUMBNAIL_WIDTH): IntSize {
    // The pixel width is truncated to a whole number. Scaling both sides by one factor keeps the
    // aspect ratio. For example, 200 dp at density 2 gives 400 px, so an 800x1200 size gets factor
    // 0.5 and becomes 400x600.
    val targetWidth = Helpers.convertDpToPixels(context, maxThumbnailWidth.toFloat()).toInt().toFloat()
    val widthPercentage = targetWidth / size.width
    return IntSize((size.width * widthPercentage).toInt(), (size.height * widthPercentage).toInt())
}

@JvmStatic
fun loadImageWithPlaceholders(resources: Resources, url: String, size: IntSize, imageView: ImageView) {
    // If the indicator drawable resolves to null, nothing is loaded into the view.
    val indicatorDrawable = resources.getDrawableCompat(R.drawable.image_loading_indicator) ?: return
    // Equal insets on opposite sides centre the indicator in the given size. For example, a
    // 300x400 size with a 48x48 indicator gets insets of 126 left and right and 176 top and
    // bottom.
    val insetDrawable = InsetDrawable(
        indicatorDrawable,
        size.width / 2 - indicatorDrawable.intrinsicWidth / 2,
        size.height / 2 - indicatorDrawable.intrinsicHeight / 2,
        size.width / 2 - indicatorDrawable.intrinsicWidth / 2,
        size.height / 2 - indicatorDrawable.intrinsicHeight / 2,
    )

    PicassoHolder.picasso.success {
        // This variant sets a drawable placeholder instead of a resource.
        it.load(url).placeholder(insetDrawable).error(R.drawable.image_loading_error).into(imageView, null)
    }
}
}
