/*
 * Holds an optional background colour expression, columns and root width; any may be null.
 */
package fi.selbenix.common.appconfig.n3k

data class ScreenLayoutContentNode(
    val backgroundColor: ExpressionTreeNode?,
    val columns: ScreenColumns?,
    val rootWidth: Double?
)
