/*
 * A named reference plus an optional chain of specifiers; null means none.
 */
package fi.selbenix.common.appconfig.n3k

data class ExpressionTreeReference(
    val name: String,
    val specifier: ExpressionTreeReferenceSpecifier?
)
