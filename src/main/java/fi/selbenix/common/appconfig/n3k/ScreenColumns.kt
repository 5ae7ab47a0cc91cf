/*
 * Groups three required expression trees: column width, separator and sides.
 */
package fi.selbenix.common.appconfig.n3k

data class ScreenColumns(
    val width: ExpressionTreeNode,
    val separator: ExpressionTreeNode,
    val sides: ExpressionTreeNode
)
