/*
 * Holds one image element of a layout config as plain data, with Gson mapping lowercase JSON
 * strings to the enum constants. Most size, position and styling values are ExpressionTreeNode
 * values rather than literals. Only mode, imageCrop, sizeParameters and source are declared
 * non-null.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

data class ImageNode(
    val backgroundColor: ExpressionTreeNode?,
    val fallbackImage: ExpressionTreeNode?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val mode: Mode,
    val imageCrop: Crop,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val sizeParameters: SizeParameters,
    val source: ExpressionTreeNode,
    val tapTarget: ExpressionTreeNode?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
) {
    /**
     * Gson maps the JSON strings none and circle to these constants.
     */
    enum class Crop {
        @SerializedName("none")
        NONE,
        @SerializedName("circle")
        CIRCLE
    }

    enum class Mode {
        @SerializedName("fit")
        FIT,
        @SerializedName("fill")
        FILL
    }

    /**
     * Gives the basis of the size values, spelled screen, layout or none in JSON.
     */
    enum class SizeParameters {
        @SerializedName("screen")
        SCREEN,
        @SerializedName("layout")
        LAYOUT,
        @SerializedName("none")
        NONE
    }

    /**
     * Pairs a required condition with optional midY, x and y, the same position fields the outer
     * node carries.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val midY: ExpressionTreeNode?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    )
}
