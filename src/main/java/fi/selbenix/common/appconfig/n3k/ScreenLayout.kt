/*
 * Pairs a conditional expression tree with its layout content; both fields are non-null.
 */
package fi.selbenix.common.appconfig.n3k

data class ScreenLayout(
    val conditional: ExpressionTreeNode,
    val content: ScreenLayoutContentNode,
)
