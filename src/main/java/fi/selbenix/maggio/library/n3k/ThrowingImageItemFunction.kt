/*
 * Turns an image node into a display image item for one evaluation context. It returns null when
 * the node is excluded, or when no image or height can be settled. It first puts the available
 * size into the namespace. It then picks content from the evaluated source; for articles with no
 * usable source, it uses the node's fallback image unless the layout modifiers omit the
 * placeholder. Width comes from the node, then from the drawable's scaled intrinsic width (only
 * for non-fallback content), then from the available width. Height comes from the node, then from
 * the drawable's aspect, then from the article's image dimensions. A finished item with an id is
 * stored back into the namespace under that id.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable

import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.n3k.ImageNode

import java.net.URL

/**
 * Holds fixed size limits per node. Each invoke changes the shared namespace as a side effect,
 * both through modifySelf and by storing the item under its id.
 */
class ThrowingImageItemFunction(
    private val node: ImageNode,
    private val calculator: SizeCalculator,
    private val namespace: SplitNamespace,
    private val itemInfo: ItemInfo?,
    private val availableWidth: Double,
    private val availableHeight: Double?,
    private val layoutModifiers: StylingLayoutModifiers,
) : (EvaluationContext) -> DisplayItem.Image? {
    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Image? {
        // A false include condition returns before the namespace is touched.
        if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) return null

        namespace.modifySelf(SizeCalculatorImageNamespace(availableHeight = availableHeight, availableWidth = availableWidth))

        // Stays null when the node has no colour; clear is applied only when the item is built.
        val backgroundColor = node.backgroundColor?.let { evaluate(it, evaluationContext) }?.let { calculator.color(it) }

        var imageSelectionInfo: ImageSelectionInfo? = null

        // The source is checked as a URL, a parsable string, a drawable or a wrapped drawable. Any
        // other result leaves the selection null, so the fallback or warning path decides the
        // outcome.
        val source = evaluate(node.source, evaluationContext)

        if (source is URL) {
            imageSelectionInfo = ImageSelectionInfo(DisplayItem.Image.ImageContent.URL(source), isFallback = false)
        } else if (source is String) {
            // Strings that are not absolute URLs with a known protocol make the URL constructor
            // throw MalformedURLException. That is caught here, so such strings count as no source
            // instead of failing the call.
            val url = try {
                URL(source)
            } catch (ignored: Exception) {
                null
            }
            if (url != null) {
                imageSelectionInfo = ImageSelectionInfo(DisplayItem.Image.ImageContent.URL(url), isFallback = false)
            }
        } else if (source is Drawable) {
            imageSelectionInfo = ImageSelectionInfo(DisplayItem.Image.ImageContent.Image(source), isFallback = false)
        } else if (source is EvaluationNamespaceDrawableWrapper) {
            // A wrapper holding no drawable leaves the selection null.
            source.drawable?.let {
                imageSelectionInfo = ImageSelectionInfo(DisplayItem.Image.ImageContent.Image(it), isFallback = false)
            }
        }

        // Fallbacks are considered only for articles. Other item kinds without a source go
        // straight to the warning below.
        if (imageSelectionInfo == null && itemInfo is ItemInfo.Article) {
            // When the placeholder is omitted, the selection stays null and the function returns
            // null after the warning below.
            val omitted = layoutModifiers.shouldOmitPlaceholder(itemInfo.info.article.uuid())
            if (!omitted) {
                val fallbackImage = calculator.optionalEvaluate(node.fallbackImage, node, "fallbackImage", namespace)
                imageSelectionInfo =
                    if (fallbackImage is Drawable) {
                        ImageSelectionInfo(DisplayItem.Image.ImageContent.Image(fallbackImage), isFallback = true)
                    } else if (fallbackImage is EvaluationNamespaceDrawableWrapper) {
                        ImageSelectionInfo(DisplayItem.Image.ImageContent.Image(fallbackImage.drawable), isFallback = true)
                    } else {
                        calculator.log.warn("No source or fallback image found for article")
                        // This returns from invoke itself, not just from the if expression.
                        return null
                    }
            }
        }

        val imageSelection = imageSelectionInfo ?: run {
            calculator.log.warn("No source image found")
            return null
        }

        // Example: a node width of 120.4 is forced to a double and passed through the rounder.
        // With no node width, a non-fallback drawable 200 px wide gives scalePixels(200). URL or
        // fallback content gives availableWidth.
        var width = calculator.optionalEvaluate(node.width, node, "width", namespace)
            ?.let { invokeForceAsRounded(calculator, it) }
            ?: if (!imageSelection.isFallback) {
                (imageSelection.imageContent as? DisplayItem.Image.ImageContent.Image)
                    ?.image
                    ?.intrinsicWidth
                    ?.toDouble()
                    ?.let { calculator.scaler.scalePixels(it) }
            } else {
                null
            } ?: availableWidth // The fallback image's own width is not used

        // Example: with width 300 and a drawable of 200 by 100 px, aspect = 300 / scaled(200), so
        // height = rounder(scaled(100) * aspect) = 150 when scaling is linear.
        var height = calculator.optionalEvaluate(node.height, node, "height", namespace)
            ?.let { invokeForceAsRounded(calculator, it) }
            // If we have a drawable already loaded, we know the exact size of the image
            ?: (imageSelection.imageContent as? DisplayItem.Image.ImageContent.Image)?.image?.let { drawable ->
                val aspect = width / calculator.scaler.scalePixels(drawable.intrinsicWidth.toDouble())
                (calculator.rounder(calculator.scaler.scalePixels(drawable.intrinsicHeight.toDouble()) * aspect))
            }
            ?: run {
                // Otherwise calculate our best guess at the intended height of the image
                // based on the intended display width, and the width and aspect of the thumbnail image

                val itemInfo = itemInfo as? ItemInfo.Article
                val w = itemInfo?.info?.article?.imageWidth
                val h = itemInfo?.info?.article?.imageHeight
                // Example: an article image of 1600 by 900 gives aspect 1.78, so a width of 320
                // yields rounder(180) = 180. A missing or non-positive dimension drops the image.
                if (w != null && w > 0 && h != null && h > 0) {
                    itemInfo.let {
                        val aspect = w.toDouble() / h.toDouble()
                        val calculatedHeight = calculator.rounder(width / aspect)
                        calculatedHeight
                    }
                } else {
                    // If there isn't enough info to determine the height, don't attempt to display this image
                    calculator.log.warn("Couldn't determine height for image", null)
                    return null
                }
            }

        RAssert.assert(!height.isNaN())

        // Padding goes through the same rounder as the sizes. A node without padding gets zero
        // insets.
        var padding = node.padding?.let { calculator.edgeInsets(it, namespace) }?.rounded(calculator.rounder)
                ?: EdgeInsets.zero

        val item = DisplayItem.Image(
            backgroundColor = backgroundColor ?: DisplayColorVariants.clear,
            content = imageSelection.imageContent,
            id = node.id,
            midY = node.midY,
            mode = node.mode,
            imageCrop = node.imageCrop,
            padding = padding,
            positionSwitch = node.positionSwitch,
            size = Size(width, height),
            sizeParameters = node.sizeParameters,
            tapTarget = node.tapTarget?.let { evaluate(it, evaluationContext) },
            x = node.x,
            y = node.y,
        )

        // Only items with an id are stored in the namespace, keyed by that id.
        item.id?.let { namespace[it] = item }

        return item
    }

    /**
     * Converts an evaluated value with forceAsDouble, then rounds it with the calculator's
     * rounder.
     */
    @Suppress("NOTHING_TO_INLINE") private inline fun invokeForceAsRounded(calculator: SizeCalculator, value: Any): Double = calculator.rounder(invokeForceAsDouble(value))

    @Suppress("NOTHING_TO_INLINE") private inline fun invokeForceAsDouble(value: Any): Double = forceAsDouble(value)

}
