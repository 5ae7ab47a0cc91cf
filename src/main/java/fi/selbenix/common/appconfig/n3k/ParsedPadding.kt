/*
 * Padding is either a fixed amount with a size unit or an expression tree, never both at once.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ParsedPadding {
    /**
     * These casts return null when the instance is the other variant, so callers can branch
     * without a when.
     */
    val asExpression: Expression?
        get() = this as? Expression

    val asValue: Value?
        get() = this as? Value

    data class Value(val amount: Double, val unit: SizeUnit) : ParsedPadding()

    data class Expression(val expr: ExpressionTreeNode) : ParsedPadding()
}
