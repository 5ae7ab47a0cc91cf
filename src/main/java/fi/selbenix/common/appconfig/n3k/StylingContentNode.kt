/*
 * Immutable data holding one content element's styling and layout, mostly as ExpressionTreeNode
 * values, around a ContainerContentNode. Nullable fields may be absent, while columnSpan, content,
 * bindings and squeezeOrder must always be given.
 */
package fi.selbenix.common.appconfig.n3k

data class StylingContentNode(
    val anchor: ExpressionTreeNode?,
    val backgroundColor: ExpressionTreeNode?,
    val bindings: List<Map<String, ExpressionTreeNode>>,
    val borderColor: ExpressionTreeNode?,
    val borderWidth: ExpressionTreeNode?,
    val cornerRadius: ExpressionTreeNode?,
    val columnSpan: ExpressionTreeNode,
    val content: ContainerContentNode,
    val float: FloatSide?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val minHeight: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val scrollBackgroundColor: ExpressionTreeNode?,
    val shadow: ElementShadow?,
    val squeezeOrder: List<String>,
    val tapTarget: ExpressionTreeNode?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?
) {
    /**
     * Pairs a required condition with optional x and y expressions, and positionSwitch can hold a
     * list of these pairs.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    )
}
