/*
 * Holds a required source expression and an optional inclusion-condition expression.
 */
package fi.selbenix.common.appconfig.n3k

data class FragmentNode(
    val includeIf: ExpressionTreeNode?,
    val source: ExpressionTreeNode,
)
