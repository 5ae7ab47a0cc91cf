/*
 * Bundles the child node list, the separator expression and the source expression that a text join
 * uses.
 */
package fi.selbenix.common.appconfig.n3k

data class TextNodeJoin(
    val each: List<TextNode>,
    val separator: ExpressionTreeNode,
    val source: ExpressionTreeNode
)
