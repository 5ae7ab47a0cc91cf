/*
 * Styles a fragment node by evaluating its source to a fragment name. It then looks up the
 * fragment layout with that name and styles its content through the calculator with the caller's
 * sizes and namespace. The fragment name is pushed onto the log context for the duration of the
 * lookup and styling.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.FragmentNode

internal class SizeCalculatorFragmentItem(
    private val node: FragmentNode,
    private val calculator: SizeCalculator,
    private val itemInfo: ItemInfo,
    private val availableHeight: Double?,
    private val availableWidth: Double,
    private val columnSpan: Int,
    private val layoutModifiers: StylingLayoutModifiers,
    private val namespace: SplitNamespace,
) : (EvaluationContext) -> DisplayItem.Styling? {
    public override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Styling? {
        // Fails fast before the source is evaluated.
        if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) {
            return null
        }

        val sourceValue = evaluate(node.source, evaluationContext)
        // Only a String source is accepted; anything else, including null, logs and returns null.
        if (sourceValue !is String) {
            calculator.log
                .warn("Fragment source value was not string", null, mapOf("sourceValue" to (sourceValue ?: "(null)")))
            return null
        }
        // The key is pushed only after the source is valid, so the finally block pops exactly what
        // was pushed on every return path.
        calculator.log.addContextKey(key = "fragment.source.name", value = sourceValue)
        try {
            // The first fragment with a matching name wins; later duplicates are never reached.
            val fragment = calculator.layoutSpec.fragmentLayouts.firstOrNull { it.name == sourceValue }
            if (fragment == null) {
                calculator.log.warn(message = "No fragment with name found")
                return null
            }
            // The fifth argument is passed as null, and the result, including null, is returned as
            // is.
            return calculator.stylingItem(
                fragment.content,
                itemInfo,
                availableHeight,
                availableWidth,
                null,
                columnSpan,
                layoutModifiers,
                namespace,
            )
        } finally {
            calculator.log.popContext()
        }
    }
}
