/*
 * Sealed exception types for a wrong argument count, a parameter or return value that failed
 * conversion, and a required value missing for an expression tree node; index marks the failing
 * parameter.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

internal sealed class RunError : Exception() {
    data class ParameterConversionFailure(val index: Int, val value: Any?, val expectedType: String) : RunError()
    data class BadNumberOfArguments(val expected: Int, val actual: Int) : RunError()
    data class ReturnValueConversionFailure(val value: Any?, val expectedType: String) : RunError()
    data class MissingRequiredValue(val expression: ExpressionTreeNode) : RunError()
}
