/*
 * Evaluates a three-argument conditional: the condition, then the value used when it is true, then
 * the value used when it is false.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

internal object If : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.count() != 3) {
            throw RunError.BadNumberOfArguments(3, args.count())
        }

        // A null condition throws instead of being treated as false.
        val evaluated = evaluate(args[0], context) ?: throw RunError.MissingRequiredValue(args[0])
        val condition = evaluated as? Boolean
            ?: throw RunError.ParameterConversionFailure(0, evaluated, Boolean::class.toString())

        // Only the chosen branch is evaluated, so the other branch's side effects and errors never
        // happen.
        val result = if (condition) {
            evaluate(args[1], context)
        } else {
            evaluate(args[2], context)
        }

        return result
    }
}
