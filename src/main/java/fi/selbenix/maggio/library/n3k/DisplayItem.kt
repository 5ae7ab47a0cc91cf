/*
 * Models the laid-out elements of a display tree as a sealed hierarchy: text, image, rectangle, a
 * styled container and a spacer, where each Styling item holds further DisplayItems as children.
 * Text, Image and Styling also implement EvaluationNamespace, so expressions can look up named
 * values such as width or height on them. The base class reaches each variant's id and size
 * through exhaustive when expressions, and limitHeight returns clamped copies rather than changing
 * an item in place.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import android.text.SpannableString
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FloatSide
import fi.selbenix.common.appconfig.n3k.FlowAlignment
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.RectangleNode
import fi.selbenix.common.appconfig.n3k.StylingContentNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import kotlin.math.max
import kotlin.math.min

sealed class DisplayItem {
    /**
     * Every variant supplies this: Spacer always returns null and Styling defaults to null.
     */
    abstract val tapTarget: Any?

    val nodeId: String?
        get() = when (this) {
            is Styling -> id
            is Text -> id
            is Image -> id
            is Rectangle -> id
            is Spacer -> null
        }

    /**
     * Styling and Spacer give null here, so callers get no size for containers even though Styling
     * has its own width and height fields.
     */
    val nodeSize: Size?
        get() = when (this) {
            is Styling -> null
            is Text -> size
            is Image -> size
            is Rectangle -> size
            is Spacer -> null
        }

    /**
     * Clamps only the height into the range from 0 to maxY and keeps the width. For example,
     * height 120 with maxY 80 gives 80, and any negative maxY gives 0. Spacer and Styling come
     * back unchanged.
     */
    fun limitHeight(maxY: Double): DisplayItem {
        return when (this) {
            is Spacer -> this
            is Styling -> this
            is Text -> copy(size = Size(size.width, max(0.0, min(size.height, maxY))))
            is Image -> copy(size = Size(size.width, max(0.0, min(size.height, maxY))))
            is Rectangle -> copy(size = Size(size.width, max(0.0, min(size.height, maxY))))
        }
    }

    /**
     * Singleton with no id, size or tap target.
     */
    object Spacer : DisplayItem() {
        override val tapTarget: Any?
            get() = null
    }

    /**
     * Holds an already built SpannableString and its measured baselines next to position
     * expressions that are not yet evaluated.
     */
    data class Text(
        val backgroundColor: DisplayColorVariants,
        val id: String?,
        val firstBaseline: ExpressionTreeNode?,
        val fontDescriptor: FontDescriptor,
        val foregroundColor: DisplayColorVariants,
        val lineHeightMultiplier: Double,
        val lineSpacing: Double,
        val midY: ExpressionTreeNode?,
        val padding: EdgeInsets,
        val positionSwitch: List<TextNode.ConditionalPositionNode>?,
        val size: Size,
        override val tapTarget: Any?,
        val spannableString: SpannableString,
        val textFirstBaseline: Double,
        val textLastBaseline: Double,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * The padded names add padding.width or padding.height to the item's size. For example,
         * width 100 with padding.width 16 gives 116. Any name not listed gives null.
         */
        override fun get(name: String): Any? {
            return when (name) {
                "widthWithPadding" -> size.width + padding.width
                "heightWithPadding" -> size.height + padding.height

                "width" -> size.width
                "height" -> size.height
                else -> null
            }
        }
    }

    /**
     * Its content is either a remote URL or a Drawable that is already loaded.
     */
    data class Image(
        val backgroundColor: DisplayColorVariants,
        val content: ImageContent,
        val id: String?,
        val midY: ExpressionTreeNode?,
        val mode: ImageNode.Mode,
        val imageCrop: ImageNode.Crop,
        val padding: EdgeInsets,
        val positionSwitch: List<ImageNode.ConditionalPositionNode>?,
        val size: Size,
        val sizeParameters: ImageNode.SizeParameters,
        override val tapTarget: Any?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * Unlike Text, this offers no padded width or height names.
         */
        override fun get(name: String): Any? {
            return when (name) {
                "width" -> size.width
                "height" -> size.height
                else -> null
            }
        }

        /**
         * ImageContent has exactly two variants, so exactly one of url and image is non-null for
         * any given Image.
         */
        val url: java.net.URL?
            get() = when (content) {
                is ImageContent.URL -> content.url
                else -> null
            }

        val image: Drawable?
            get() = when (content) {
                is ImageContent.Image -> content.image
                else -> null
            }

        sealed class ImageContent {
            data class URL(val url: java.net.URL) : ImageContent()
            data class Image(val image: Drawable) : ImageContent() {
                override fun toString(): String = "Image(image=$image)"
            }
        }
    }

    /**
     * Rectangle does not implement EvaluationNamespace, so expressions cannot look up its size
     * through get.
     */
    data class Rectangle(
        val background: Background,
        val id: String?,
        val midY: ExpressionTreeNode?,
        val positionSwitch: List<RectangleNode.ConditionalPositionNode>?,
        val size: Size,
        override val tapTarget: Any?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    ) : DisplayItem() {
        /**
         * The fill is either a gradient or a single colour variant, never both.
         */
        sealed class Background {
            data class Gradient(val gradient: DisplayGradient) : Background()
            data class Color(val color: DisplayColorVariants) : Background()
        }
    }

    /**
     * anchor is the only var in the hierarchy, so it can change after construction and is shared
     * with nothing made later by copy.
     */
    data class Styling(
        var anchor: String? = null,
        val backgroundColor: DisplayColorVariants,
        val bindings: List<Map<String, ExpressionTreeNode>> = emptyList(),
        val borderColor: DisplayColorVariants? = null,
        val borderWidth: Double? = null,
        val childLayout: ChildLayout,
        val cornerRadius: Double = 0.0,
        val children: List<DisplayItem>,
        val columnSpan: Int,
        val float: FloatSide? = null,
        val height: Double? = null,
        val id: String?,
        val listLayoutStyle: NewsListCellLayoutStyle?,
        val maxY: ExpressionTreeNode? = null,
        val minHeight: ExpressionTreeNode? = null,
        val padding: EdgeInsets,
        val positionSwitch: List<StylingContentNode.ConditionalPositionNode>? = null,
        val scrollBackground: DisplayColorVariants? = null,
        val shadow: DisplayShadow? = null,
        val squeezeOrder: List<String> = emptyList(),
        override val tapTarget: Any? = null,
        val width: Double?,
        val x: ExpressionTreeNode? = null,
        val y: ExpressionTreeNode? = null
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * Children either flow horizontally with the given alignment or stack vertically.
         */
        sealed class ChildLayout {
            data class FlowHorizontal(val flowAlignment: FlowAlignment) : ChildLayout()
            object LinearVertical : ChildLayout()
        }

        /**
         * x and y come back as ExpressionTreeNode objects that are not evaluated, while width and
         * height come back as Double. A null width or height gives the same null as an unknown
         * name.
         */
        override fun get(name: String): Any? {
            return when (name) {
                "x" -> x

                "y" -> y
                "width" -> width
                "height" -> height
                else -> null
            }
        }
    }
}
