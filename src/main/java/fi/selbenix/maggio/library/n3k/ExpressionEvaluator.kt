/*
 * Evaluates expression trees to plain Kotlin values against an EvaluationContext, whose namespace
 * supplies references and whose scaler turns number-and-unit atoms into values. A node splits into
 * an atom or a binary operation. Atoms resolve to literals, scaled numbers or references, and a
 * reference walks a chain of name, call and index specifiers, each link receiving the value the
 * previous one produced. Operations go through opNodeFunc: arithmetic and comparisons evaluate
 * both sides first and try same-type cases before widening mixed numbers to Double, while AND, OR
 * and nil-coalescing get the raw nodes so they can skip the right side. Failures surface as
 * EvaluationError subtypes.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionOperator
import fi.selbenix.common.appconfig.n3k.ExpressionTreeAtom
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReference
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReferenceSpecifier
import fi.selbenix.common.unsafeCast
import kotlin.math.roundToInt
import kotlin.reflect.KClass

/**
 * Widens the four numeric boxed types to Double so mixed operands can be combined. Any other
 * value, String included, yields null.
 */
fun asDouble(value: Any): Double? {
	return when (value) {
		is Int -> value.toDouble()
		is Long -> value.toDouble()
		is Float -> value.toDouble()
		is Double -> value
		else -> null
	}
}

fun asNamespace(value: Any): EvaluationNamespace? {
	return when {
		value is EvaluationNamespace -> value
		// A map qualifies only if every key is a String, which is what makes the unchecked cast
		// hold. An empty map passes too and becomes an empty namespace.
		value is Map<*, *> && value.keys.all { it is String } -> MapNamespace(value.unsafeCast())
		else -> null
	}
}

/**
 * Builds the error from the expected class and the runtime class of value, for specifier errors
 * where no node is at hand.
 */
private inline fun <reified E : Any, A : Any> badType(kClass: KClass<E>, value: A): EvaluationError.BadType {
	return EvaluationError.BadType(kClass.toString(), value::class.toString())
}

fun evaluate(expression: ExpressionTreeNode, context: EvaluationContext): Any? {
	return when (expression) {
		is ExpressionTreeNode.Atom -> evaluate(expression.atom, context)
		is ExpressionTreeNode.Operation -> evaluate(expression.op, expression.p1, expression.p2, context)
	}
}

/**
 * Returns null rather than false when either operand is not a T, so callers can chain alternatives
 * with ?: until one type matches.
 */
private inline fun <reified T> boolOp(function: (T, T) -> Boolean, left: Any?, right: Any?): Boolean? {
	return if (left is T && right is T) function(left, right) else null
}

/**
 * Short-circuit AND: a false left side returns at once, so node2 is never evaluated and cannot
 * raise its own errors. A null side throws MissingValue, and a non-Boolean side throws
 * InvalidOperation naming both nodes.
 */
private fun evaluateAnd(node1: ExpressionTreeNode, node2: ExpressionTreeNode, context: EvaluationContext): Any {
	val value = evaluate(node1, context) ?: throw EvaluationError.MissingValue(node1)
	val bool = value as? Boolean
		?: throw EvaluationError.InvalidOperation(ExpressionOperator.AND, node1, node2)
	if (!bool) {
		return false
	}
	val value2 = evaluate(node2, context) ?: throw EvaluationError.MissingValue(node2)
	val bool2 = value2 as? Boolean
		?: throw EvaluationError.InvalidOperation(ExpressionOperator.AND, node1, node2)
	return bool && bool2
}

/**
 * A null result throws MissingValue, and any other non-Boolean throws BadExpressionType with the
 * node. For example, a condition yielding 1 reports that Boolean was expected and Int was found.
 */
fun evaluateConditional(conditional: ExpressionTreeNode, context: EvaluationContext): Boolean {
	val value = evaluate(conditional, context) ?: throw EvaluationError.MissingValue(conditional)
	if (value !is Boolean) {
		throw badType(conditional, Boolean::class, value::class)
	}
	return value
}

private inline fun <reified T> compareOp(function: (T, T) -> Int, left: Any?, right: Any?): Int? {
	return if (left is T && right is T) function(left, right) else null
}

/**
 * The result keeps the operand type, so Int with Int stays Int.
 */
private inline fun <reified T> op(function: (T, T) -> T, left: Any?, right: Any?): T? {
	return if (left is T && right is T) function(left, right) else null
}

/**
 * Same-type cases come first, so 1 + 2 stays Int 3, and Int overflow wraps. For 1 + 2.5, every
 * typed check fails and opAsDouble gives 3.5. Strings join only with strings, so "a" + 1 throws
 * InvalidOperation.
 */
private fun opAddition(left: Any, right: Any): Any {
	return op<Int>(Int::plus, left, right)
		?: op<Double>(Double::plus, left, right)
		?: op<Float>(Float::plus, left, right)
		?: op<String>(String::plus, left, right)
		?: opAsDouble(Double::plus, left, right)
		?: throw EvaluationError.InvalidOperation(ExpressionOperator.ADDITION, left, right)
}

private fun opAsDouble(function: (Double, Double) -> Double, left: Any, right: Any): Double? {
	val leftDouble = asDouble(left) ?: return null
	val rightDouble = asDouble(right) ?: return null
	return function(leftDouble, rightDouble)
}

/**
 * Int with Int uses integer division, so 7 / 2 gives 3, and an Int zero divisor raises Kotlin's
 * ArithmeticException. Double division by zero gives Infinity or NaN, and 7 / 2.0 widens to 3.5.
 */
private fun opDivision(left: Any, right: Any): Any {
	return op<Int>(Int::div, left, right)
		?: op<Double>(Double::div, left, right)
		?: op<Float>(Float::div, left, right)
		?: opAsDouble(Double::div, left, right)
		?: throw EvaluationError.InvalidOperation(ExpressionOperator.DIVISION, left, right)
}

/**
 * Same-type Int, Double and String pairs compare directly, and mixed numbers widen, so 1 == 1.0 is
 * true. Other pairings, such as a String against an Int, throw InvalidOperation instead of
 * returning false.
 */
private fun opEquals(left: Any, right: Any): Any {
	return boolOp<Int>(Int::equals, left, right)
		?: boolOp<Double>(Double::equals, left, right)
		?: boolOp<String>(String::equals, left, right)
		?: nullComparison(Boolean::equals, left, right)
		?: numericComparison(Double::equals, left, right)
		?: throw EvaluationError.InvalidOperation(ExpressionOperator.EQUALS, left, right)
}

/**
 * All four comparisons follow this pattern: compareTo on same-type Int or Double pairs, then
 * widening. For example, 3 > 2.5 reaches greaterThan(3.0, 2.5) and gives true. Non-numeric
 * operands, Strings included, throw.
 */
private fun opGT(left: Any, right: Any): Any {
	val intCompareTo: (Int, Int) -> Int = Int::compareTo
	compareOp(intCompareTo, left, right)?.let { return it > 0 }
	val doubleCompareTo: (Double, Double) -> Int = Double::compareTo
	compareOp(doubleCompareTo, left, right)?.let { return it > 0 }
	return numericComparison(::greaterThan, left, right)
		?: throw EvaluationError.InvalidOperation(ExpressionOperator.GT, left, right)
}

private fun opGTE(left: Any, right: Any): Any {
	val intCompareTo: (Int, Int) -> Int = Int::compareTo
	compareOp(intCompareTo, left, right)?.let { return it >= 0 }
	val doubleCompareTo: (Double, Double) -> Int = Double::compareTo
	compareOp(doubleCompareTo, left, right)?.let { return it >= 0 }
	return numericComparison(::greaterThanOrEqual, left, right)
		?: throw EvaluationError.InvalidOperation(ExpressionOperator.GTE, left, right)
}

private fun numericComparison(function: (Double, Double) -> Boolean, left: Any, right: Any): Boolean? {
	val leftDouble = asDouble(left) ?: return null
	val rightDouble = asDouble(right) ?: return null
	return function(leftDouble, rightDouble)
}

private fun opLT(left: Any, right: Any): Any {
	val intCompareTo: (Int, Int) -> Int = Int::compareTo
	compareOp(intCompareTo, left, right)?.let { return it < 0 }
	val doubleCompareTo: (Double, Double) -> Int = Double::compareTo
	compareOp(doubleCompareTo, left, right)?.let { return it < 0 }
	return numericComparison(::lessThan, left, right)
		?: throw EvaluationError.InvalidOperation(ExpressionOperator.LT, left, right)
}

private fun opLTE(left: Any, right: Any): Any {
	val intCompareTo: (Int, Int) -> Int = Int::compareTo
	compareOp(intCompareTo, left, right)?.let { return it <= 0 }
	val doubleCompareTo: (Double, Double) -> Int = Double::compareTo
	compareOp(doubleCompareTo, left, right)?.let { return it <= 0 }
	return numericComparison(::lessThanOrEqual, left, right)
		?: throw EvaluationError.InvalidOperation(ExpressionOperator.LTE, left, right)
}

/**
 * Uses the same order as division: Int, Double, Float, then widening, so 2 * 1.5 gives 3.0.
 */
private fun opMultiplication(left: Any, right: Any): Any {
	return op<Int>(Int::times, left, right)
		?: op<Double>(Double::times, left, right)
		?: op<Float>(Float::times, left, right)
		?: opAsDouble(Double::times, left, right)
		?: throw EvaluationError.InvalidOperation(ExpressionOperator.MULTIPLICATION, left, right)
}

internal fun requireEvaluate(expression: ExpressionTreeNode, context: EvaluationContext): Any {
	return evaluate(expression, context) ?: throw EvaluationError.MissingValue(expression)
}

/**
 * Applies function to the two is-null flags only when a side is null. With Boolean::equals, two
 * nulls are equal and one null is unequal; with no nulls it returns null.
 */
private fun nullComparison(function: (Boolean, Boolean) -> Boolean, left: Any?, right: Any?): Boolean? {
	return when {
		left == null || right == null -> function(left == null, right == null)
		else -> null
	}
}

/**
 * The when has no else branch, so a new ExpressionOperator constant fails compilation until it is
 * mapped here. normalEvaluator evaluates both operands eagerly, whereas AND, OR and NIL_COALESCE
 * decide for themselves whether node2 runs.
 */
private fun opNodeFunc(operator: ExpressionOperator): (ExpressionTreeNode, ExpressionTreeNode, EvaluationContext) -> Any? {
	return when (operator) {
		ExpressionOperator.ADDITION -> normalEvaluator(::opAddition)
		ExpressionOperator.SUBTRACTION -> normalEvaluator(::opSubtraction)
		ExpressionOperator.MULTIPLICATION -> normalEvaluator(::opMultiplication)
		ExpressionOperator.DIVISION -> normalEvaluator(::opDivision)
		ExpressionOperator.EQUALS -> normalEvaluator(::opEquals)
		ExpressionOperator.NOT_EQUALS -> normalEvaluator(::opNotEquals)
		ExpressionOperator.LT -> normalEvaluator(::opLT)
		ExpressionOperator.LTE -> normalEvaluator(::opLTE)
		ExpressionOperator.GT -> normalEvaluator(::opGT)
		ExpressionOperator.GTE -> normalEvaluator(::opGTE)
		ExpressionOperator.AND -> ::evaluateAnd
		ExpressionOperator.OR -> ::evaluateOr
		ExpressionOperator.NIL_COALESCE -> ::evaluateNilCoalesce
	}
}

/**
 * Returns the left value when it is non-null, otherwise the right, and throws with node2 only when
 * both are null. Because an absent bare reference yields null, coalescing it with 0 gives 0.
 */
private fun evaluateNilCoalesce(node1: ExpressionTreeNode, node2: ExpressionTreeNode, context: EvaluationContext): Any {
	return evaluate(node1, context) ?: evaluate(node2, context) ?: throw EvaluationError.MissingValue(node2)
}

/**
 * Mirrors evaluateAnd: a true left side returns without evaluating node2.
 */
private fun evaluateOr(node1: ExpressionTreeNode, node2: ExpressionTreeNode, context: EvaluationContext): Any {
	val value = evaluate(node1, context) ?: throw EvaluationError.MissingValue(node1)
	val bool = value as? Boolean
		?: throw EvaluationError.InvalidOperation(ExpressionOperator.OR, node1, node2)
	if (bool) {
		return true
	}
	val value2 = evaluate(node2, context) ?: throw EvaluationError.MissingValue(node2)
	val bool2 = value2 as? Boolean
		?: throw EvaluationError.InvalidOperation(ExpressionOperator.OR, node1, node2)
	return (bool || bool2)
}

private fun greaterThan(double: Double, double2: Double): Boolean {
	return double > double2
}

private fun greaterThanOrEqual(double: Double, double2: Double): Boolean {
	return double >= double2
}

/**
 * Non-numeric values throw BadType whose expected text is "Double or Int", though Long and Float
 * are also accepted.
 */
internal fun forceAsDouble(value: Any): Double {
	return asDouble(value) ?: throw EvaluationError.BadType("Double or Int", value::class.toString())
}

private fun lessThan(double: Double, double2: Double): Boolean {
	return double < double2
}

private fun lessThanOrEqual(double: Double, double2: Double): Boolean {
	return double <= double2
}

/**
 * node1 is evaluated before node2, so when both fail, the left side's error is the one raised.
 * Null on either side throws before the operation runs.
 */
private fun normalEvaluator(operation: (Any, Any) -> Any): (ExpressionTreeNode, ExpressionTreeNode, EvaluationContext) -> Any? {
	return fun(node1: ExpressionTreeNode, node2: ExpressionTreeNode, context: EvaluationContext): Any {
		val left = evaluate(node1, context) ?: throw EvaluationError.MissingValue(node1)
		val right = evaluate(node2, context) ?: throw EvaluationError.MissingValue(node2)
		return operation(left, right)
	}
}

/**
 * Uses the same branches in the same order as opEquals, so both operators accept exactly the same
 * operand pairs.
 */
private fun opNotEquals(left: Any, right: Any): Any {
	return boolOp<Int>(Int::equals, left, right)?.not()
		?: boolOp<Double>(Double::equals, left, right)?.not()
		?: boolOp<String>(String::equals, left, right)?.not()
		?: nullComparison(Boolean::equals, left, right)?.not()
		?: numericComparison(Double::equals, left, right)?.not()
		?: throw EvaluationError.InvalidOperation(ExpressionOperator.NOT_EQUALS, left, right)
}

/**
 * Like addition but without the String case, so String operands throw InvalidOperation.
 */
private fun opSubtraction(left: Any, right: Any): Any {
	return op<Int>(Int::minus, left, right)
		?: op<Double>(Double::minus, left, right)
		?: op<Float>(Float::minus, left, right)
		?: opAsDouble(Double::minus, left, right)
		?: throw EvaluationError.InvalidOperation(ExpressionOperator.SUBTRACTION, left, right)
}

fun <E : Any, A : Any> badType(
	expression: ExpressionTreeNode,
	expected: KClass<E>,
	actual: KClass<A>
): EvaluationError.BadExpressionType {
	return EvaluationError.BadExpressionType(expression, expected.toString(), actual.toString())
}

/**
 * A NumberAndUnit atom goes to context.scaler, and whatever scale returns becomes the value.
 */
fun evaluate(atom: ExpressionTreeAtom, context: EvaluationContext): Any? {
	return when (atom) {
		is ExpressionTreeAtom.Number -> atom.number
		is ExpressionTreeAtom.String -> atom.string
		is ExpressionTreeAtom.NumberAndUnit -> context.scaler.scale(atom.number, atom.unit)
		is ExpressionTreeAtom.Reference -> evaluate(atom.reference, context)
	}
}

/**
 * A missing name throws only when a specifier exists and its isOptional is false. With no
 * specifier, null == false fails, so an absent bare reference yields null.
 */
fun evaluate(reference: ExpressionTreeReference, context: EvaluationContext): Any? {
	val value = context.namespace[reference.name]
	if (value == null) {
		if (reference.specifier?.isOptional == false) {
			throw EvaluationError.MissingReferenceValue(reference)
		}
		return null
	}
	val specifier = reference.specifier ?: return value
	return evaluate(specifier, context, value)
}

@Suppress("UNCHECKED_CAST")
fun evaluate(specifier: ExpressionTreeReferenceSpecifier, context: EvaluationContext, value: Any): Any? {
	return when (specifier) {
		is ExpressionTreeReferenceSpecifier.Name -> {
			val namespace = asNamespace(value)
				?: throw badType(EvaluationNamespace::class, value)
			val result = namespace[specifier.name]
			if (result == null) {
				if (!specifier.optional && specifier.specifier != null) {
					throw EvaluationError.MissingSpecifierValue(specifier)
				}
				return null
			}
			val nextSpecifier = specifier.specifier ?: return result
			evaluate(nextSpecifier, context, result)
		}
		is ExpressionTreeReferenceSpecifier.Call -> {
			// An AnyFunc receives already-evaluated parameters, which may include nulls. A Macro
			// receives the raw nodes and the context, so it controls when they are evaluated.
			val result = when (value) {
				is AnyFunc -> value.run(specifier.parameters.map { evaluate(it, context) })
				is Macro -> value.run(specifier.parameters, context)
				else -> throw EvaluationError.BadType(
					"AnyFunc or Macro",
					value::class.toString()
				)
			}
			if (result == null) {
				if (!specifier.optional && specifier.specifier != null) {
					throw EvaluationError.MissingSpecifierValue(specifier)
				}
				return null
			}
			val nextSpecifier = specifier.specifier ?: return result
			evaluate(nextSpecifier, context, result)
		}
		is ExpressionTreeReferenceSpecifier.Index -> {
			// The cast is unchecked, so any List passes and its elements may still be null at
			// runtime. A collection wrapper is unwrapped first.
			val list = value as? List<Any>
				?: (value as? EvaluationNamespaceCollectionWrapper)?.collection
				?: throw EvaluationError.BadType("List<Any>", value::class.toString())
			val index = evaluate(specifier.value, context) ?: throw EvaluationError.MissingValue(specifier.value)
			// A Long or Float index throws BadType expecting Int. roundToInt sends ties upward, so
			// 2.5 becomes 3.
			val intIndex = when (index) {
				is Int -> index
				is Double -> index.roundToInt()
				else -> throw badType(Int::class, index)
			}
			// Both bounds are checked here before list access.
			// A Double index is rounded first, so 1.5 becomes 2 and 2.4 becomes 2.
			if (intIndex < 0 || list.size <= intIndex) {
				// For a list of size 3, indices 0 to 2 pass, while 3 or -1 throws with the list
				// and the rounded index.
				throw EvaluationError.IndexOutOfBounds(list, intIndex)
			}
			val item = list[intIndex]
			if (item == null) {
				if (!specifier.optional && specifier.specifier != null) {
					throw EvaluationError.MissingSpecifierValue(specifier)
				}
				return null
			}
			val nextSpecifier = specifier.specifier ?: return item
			evaluate(nextSpecifier, context, item)
		}
	}
}

fun evaluate(
	operator: ExpressionOperator,
	node1: ExpressionTreeNode,
	node2: ExpressionTreeNode,
	context: EvaluationContext
): Any? {
	// The handler is chosen on every call and applied at once to the two operand nodes.
	return opNodeFunc(operator)(node1, node2, context)
}
