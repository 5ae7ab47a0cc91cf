/*
 * Styles a foreach node as one container. It first checks includeIf, then evaluates the source to
 * a list. Each element gets its own binding namespace holding its index, value and the list size,
 * and is styled through SizeCalculatorElementStyling. The container's child layout and optional
 * width come from the node.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ChildLayout
import fi.selbenix.common.appconfig.n3k.ForEachNode
import fi.selbenix.common.appconfig.n3k.FlowAlignment

internal class SizeCalculatorForEachItem(
    private val node: ForEachNode,
    private val calculator: SizeCalculator,
    private val itemInfo: ItemInfo,
    private val columnSpan: Int,
    private val namespace: SplitNamespace,
    private val availableWidth: Double,
    private val layoutModifiers: StylingLayoutModifiers,
) : (EvaluationContext) -> DisplayItem.Styling? {
    public override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Styling? {
        // Returns before the source is evaluated, so an excluded node costs no evaluation.
        if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) {
            return null
        }

        val sourceValue = evaluate(node.source, evaluationContext)
        // A null or non-list source logs a warning and yields null; an empty list still yields an
        // empty container.
        if (sourceValue !is List<*>) {
            calculator.log
                .warn("ForEach source was not a list", null, mapOf("sourceValue" to (sourceValue ?: "(null)")))
            return null
        }

        // The style is only set when itemInfo is an Article, and is null otherwise.
        val itemListLayoutStyle = (itemInfo as? ItemInfo.Article)?.info?.article?.listLayoutStyleType

        val elements = ArrayList<DisplayItem.Styling>()
        for ((index, item) in sourceValue.withIndex()) {
            // Each item is styled with its index, value and the item count bound by name
            val itemNamespace = Bindings.makeWithNames(
                names = mapOf(
                    "foreachIndex" to index,
                    "foreachItem" to item,
                    "foreachCount" to sourceValue.size,
                ),
                evaluationContext = evaluationContext,
            )
            // A null result from run is dropped. For a source of 3 items, indexes 0, 1 and 2 are
            // bound with count 3, but fewer than 3 children may result.
            itemNamespace.run(SplitNamespace(namespace, emptyMap()), SizeCalculatorElementStyling(
                node,
                columnSpan,
                itemListLayoutStyle,
                calculator,
                itemInfo,
                availableWidth,
                layoutModifiers
            ))?.let(elements::add)
        }

        // Only FLOW_HORIZONTAL gives a flow layout, always centred; every other value falls back
        // to linear vertical.
        val childLayout: DisplayItem.Styling.ChildLayout = when (node.childLayout) {
            ChildLayout.FLOW_HORIZONTAL -> {
                // A missing width only logs; the flow layout is still used.
                if (node.width == null) {
                    calculator.log
                        .warn(message = "No width specified for foreach node with flowHorizontal childLayout")
                }
                DisplayItem.Styling.ChildLayout.FlowHorizontal(flowAlignment = FlowAlignment.CENTER)
            }
            else -> DisplayItem.Styling.ChildLayout.LinearVertical
        }

        // Width is evaluated in the outer namespace, not per item, then forced to Double and
        // rounded; it stays null when absent or when evaluation yields null.
        return DisplayItem.Styling(
            id = null,
            backgroundColor = DisplayColorVariants.clear,
            bindings = emptyList(),
            childLayout = childLayout,
            width = node.width?.let { calculator.optionalEvaluate(it, node, "width", namespace) }?.let(::forceAsDouble)?.let { space ->
                calculator.rounder(space)
            },
            columnSpan = columnSpan,
            listLayoutStyle = itemListLayoutStyle,
            padding = EdgeInsets.zero,
            children = elements,
        )
    }
}
