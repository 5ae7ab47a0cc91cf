/*
 * Keeps the elements of a list for which a predicate expression holds. The first argument is
 * evaluated once and must give a List. The second argument is evaluated again for each element,
 * with that element bound as "element" in an overlay namespace over the caller's context.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

internal object Filter : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.count() != 2) {
            throw RunError.BadNumberOfArguments(2, args.count())
        }

        val evaluated = evaluate(args[0], context) ?: throw RunError.MissingRequiredValue(args[0])
        val array = evaluated as? List<*> ?: throw RunError.ParameterConversionFailure(0, evaluated, "List<*>")

        // The original order is kept. For example, with the list [1, 2, 3] and a predicate that is
        // true for 2 and 3, the result is [2, 3]. An empty list gives an empty list without
        // evaluating the predicate.
        val filtered = array.filter { value ->
            val closureContext = context.withOverlayNamespace(MapNamespace(mapOf("element" to value)))

            val result = evaluate(args[1], closureContext)
            // A null or non-Boolean predicate result throws and ends the whole filter.
            return@filter result as? Boolean ?: throw RunError.ReturnValueConversionFailure(result, Boolean::class.toString())
        }

        return filtered
    }
}
