/*
 * Builds a rectangle display item from a rectangle node for one evaluation context, returning null
 * when the include condition fails. A gradient takes priority over the background colour. Width
 * falls back to the available width, while height always comes from the node. An item with an id
 * is stored in the namespace.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.RectangleNode

class ThrowingRectangleItemFunction(
    private val node: RectangleNode,
    private val calculator: SizeCalculator,
    private val availableWidth: Double,
    private val namespace: SplitNamespace,
) : (EvaluationContext) -> DisplayItem.Rectangle? {
    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Rectangle? {
        if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) return null

        val backgroundColor = node.backgroundColor?.let { evaluate(it, evaluationContext) }?.let { calculator.color(it) }
        val displayGradient = node.gradient?.let { calculator.displayGradient(it, namespace) }
        // Once a gradient is present, the evaluated background colour is ignored.
        val background = if (displayGradient != null) {
            DisplayItem.Rectangle.Background.Gradient(displayGradient)
        } else {
            DisplayItem.Rectangle.Background.Color(backgroundColor ?: DisplayColorVariants.clear)
        }

        // Unlike the image item, there is no fallback height here: requireEvaluate is used for
        // height, and also for width when the node gives one.
        val width = node.width?.let { invokeForceAsRounded(calculator, calculator.requireEvaluate(it, this.node, "width", namespace)) } ?: availableWidth
        val height = invokeForceAsRounded(calculator, calculator.requireEvaluate(node.height, this.node, "height", namespace))

        val item = DisplayItem.Rectangle(
            background = background,
            id = node.id,
            midY = node.midY,
            positionSwitch = node.positionSwitch,
            size = Size(width, height),
            tapTarget = node.tapTarget?.let { evaluate(it, evaluationContext) },
            x = node.x,
            y = node.y,
        )

        // The item is registered under its id only when it has one.
        item.id?.let { namespace[it] = item }

        return item
    }

    @Suppress("NOTHING_TO_INLINE") private inline fun invokeForceAsRounded(calculator: SizeCalculator, value: Any): Double = calculator.rounder(invokeForceAsDouble(value))

    @Suppress("NOTHING_TO_INLINE") private inline fun invokeForceAsDouble(value: Any): Double = forceAsDouble(value)
}
