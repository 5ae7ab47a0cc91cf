/*
 * Applies an expression to a value only when that value is not null. When it is not null, it is
 * bound as "optValue" for the second argument.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

internal object OptMap : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.count() != 2) {
            throw RunError.BadNumberOfArguments(2, args.count())
        }

        val value = evaluate(args[0], context)

        // A null first value returns null at once, and the second argument is never evaluated.
        if (value == null) {
            return null
        }

        val closureContext = context.withOverlayNamespace(MapNamespace(mapOf("optValue" to value)))

        return evaluate(args[1], closureContext)
    }
}
