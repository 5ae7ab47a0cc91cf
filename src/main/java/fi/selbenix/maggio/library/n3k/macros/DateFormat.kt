/*
 * Formats a date value with one of the context's date formatters, as a two-argument macro. The
 * first argument must evaluate to a java.util.Date and the second to a String, which is handed on
 * as the format reference. The arguments are checked in order, and each failure raises its own
 * nested Error case. An error during formatting itself is only logged, and the macro then yields
 * null.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.evaluate
import java.util.Date

internal object DateFormat : Macro {
    /**
     * These errors are local to this macro, while the other macros use RunError.
     */
    sealed class Error : Exception() {
        class BadNumberOfArguments(val count: Int) : Error()
        class MissingArgumentValue(val index: Int) : Error()
        class BadArgumentType(val index: Int, expected: String, actual: String) : Error()
    }

    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        // The count is checked before anything is evaluated, so a wrong arity never runs either
        // argument expression.
        if (args.count() != 2) {
            throw Error.BadNumberOfArguments(args.count())
        }

        val argumentWantedType = Date::class
        // A null result is reported as a missing value for argument 0, not as a type mismatch.
        val dateValue = evaluate(args[0], context) ?: throw Error.MissingArgumentValue(0)
        val date = dateValue as? Date ?: throw Error.BadArgumentType(
            0,
            argumentWantedType.simpleName ?: "(unnamed type)",
            dateValue::class.simpleName ?: "(unnamed type)"
        )

        val formatValue = evaluate(args[1], context) ?: throw Error.MissingArgumentValue(1)
        val formatString = formatValue as? String ?: throw Error.BadArgumentType(
            1,
            String::class.simpleName ?: "(unnamed type)",
            formatValue::class.simpleName ?: "(unnamed type)"
        )

        // Any Throwable from the formatter, including one caused by an unknown format reference,
        // is caught here. The caller then receives null instead of an exception.
        try {
            return context.dateFormatters.formatDate(
                date = date,
                isDateOnlyDate = false,
                formatReference = formatString,
                context = context
            )
        } catch (e: Throwable) {
            Log.warn("Error formatting date: $e")
            return null
        }
    }
}
