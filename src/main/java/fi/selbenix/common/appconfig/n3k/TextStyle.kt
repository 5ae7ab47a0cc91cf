/*
 * Holds a text style either as a fixed value or as an expression; asValue and asExpression return
 * the matching variant, or null otherwise.
 */
package fi.selbenix.common.appconfig.n3k

sealed class TextStyle {
    data class Value(val value: TextStyleValue): TextStyle()
    data class Expression(val expr: ExpressionTreeNode): TextStyle()

    val asValue get() = this as? Value
    val asExpression get() = this as? Expression
}
