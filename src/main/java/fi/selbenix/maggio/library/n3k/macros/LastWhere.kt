/*
 * Finds the last element of a list for which a predicate expression holds. Every element is first
 * converted with asNamespace. The list is then reversed and searched from its end, with each
 * candidate bound as "element" in an overlay namespace. The result is null when nothing matches.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.EvaluationNamespace
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asNamespace
import fi.selbenix.maggio.library.n3k.evaluate

internal object LastWhere : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.count() != 2) {
            throw RunError.BadNumberOfArguments(2, args.count())
        }

        val evaluated = evaluate(args[0], context) ?: throw RunError.MissingRequiredValue(args[0])
        // All elements are converted before any predicate runs. A null element therefore fails the
        // whole call, even if a later element would have matched.
        val array = (evaluated as? List<*> ?: throw RunError.ParameterConversionFailure(0, evaluated, "List<*>"))
            .map { it?.let(::asNamespace) ?: throw RunError.ParameterConversionFailure(0, evaluated, "List<EvaluationNamespace>") }
            .reversed()

        // Searching the reversed list turns find into a last-match search. For example, with the
        // list [a, b, c] and a predicate that is true for a and b, the predicate is evaluated for
        // c and then b, and the result is b. The element a is never tested.
        @Suppress("RemoveExplicitTypeArguments")
        val filtered = array.find<EvaluationNamespace> { value ->
            val closureContext = context.withOverlayNamespace(MapNamespace(mapOf("element" to value)))

            val result = evaluate(args[1], closureContext)
            return@find result as? Boolean ?: throw RunError.ReturnValueConversionFailure(result, Boolean::class.toString())
        }

        return filtered
    }
}
