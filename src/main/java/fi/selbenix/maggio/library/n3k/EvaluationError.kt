/*
 * Defines the sealed set of exceptions that evaluation code throws. Each case is a data class or
 * object carrying the node, reference, types or operands involved, so callers can match the exact
 * case with when and read its fields.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionOperator
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReference
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReferenceSpecifier
import fi.selbenix.common.appconfig.n3k.FontStyle

sealed class EvaluationError : Exception() {
	data class MissingValue(val node: ExpressionTreeNode) : EvaluationError()
	data class BadExpressionType(val expression: ExpressionTreeNode, val expected: String, val actual: String) : EvaluationError()
	data class BadType(val expected: String, val actual: String) : EvaluationError()
	data class IncompleteValue(val type: Any, val field: String) : EvaluationError()
	data class MissingReferenceValue(val reference: ExpressionTreeReference) : EvaluationError()
	data class MissingSpecifierValue(val specifier: ExpressionTreeReferenceSpecifier) : EvaluationError()
	data class InvalidOperation(val operator: ExpressionOperator, val param1: Any, val param2: Any) : EvaluationError()
	/**
	 * Replaces the generated toString so the text gives the list's size instead of listing every
	 * element; for example, index 5 on a 3-element list gives "Index 5 out of bounds on indexable
	 * of size 3".
	 */
	data class IndexOutOfBounds(val indexable: List<Any?>, val index: Int) : EvaluationError() {
		override fun toString(): String =
			"Index $index out of bounds on indexable of size ${indexable.size}"
	}

	data class FontNotFound(val familyName: String, val style: FontStyle, val weight: Int): EvaluationError()

	object EmptyName : EvaluationError()
}
