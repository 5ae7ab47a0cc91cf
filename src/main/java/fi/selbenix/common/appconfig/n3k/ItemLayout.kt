/*
 * Pairs a required condition expression with the styled content it goes with.
 */
package fi.selbenix.common.appconfig.n3k

data class ItemLayout(
    val conditional: ExpressionTreeNode,
    val content: StylingContentNode
)
