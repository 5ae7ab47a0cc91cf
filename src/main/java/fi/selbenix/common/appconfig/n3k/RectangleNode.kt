/*
 * Describes a rectangle to place. Height is its only required expression, while color, gradient,
 * position, tap target and inclusion condition are optional. Each conditional position entry pairs
 * a condition with alternative x, y and midY expressions.
 */
package fi.selbenix.common.appconfig.n3k

data class RectangleNode(
    val backgroundColor: ExpressionTreeNode?,
    val gradient: ParsedGradient?,
    val height: ExpressionTreeNode,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val tapTarget: ExpressionTreeNode?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?
) {
    /**
     * One entry of positionSwitch: its condition is required, and its position expressions are
     * optional.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val midY: ExpressionTreeNode?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    )
}
