/*
 * Builds the styling display item for a StylingContentNode, or returns null when the node's
 * include condition fails. Otherwise it prepares the node's bindings and runs a
 * ThrowingStylingItemValue under the namespace through those bindings. Each invocation hands that
 * value builder a new child list, so separate calls never share children. The companion's
 * forceAsRounded turns an evaluated value into a Double and applies the calculator's rounder, and
 * the value builder uses it for every numeric style property.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.StylingContentNode

internal class ThrowingStylingItemEvaluator(
  private val node: StylingContentNode,
  private val calculator: SizeCalculator,
  private val namespace: SplitNamespace,
  private val forceHeight: Double?,
  private val availableWidth: Double,
  private val itemInfo: ItemInfo,
  private val columnSpan: Int,
  private val layoutModifiers: StylingLayoutModifiers,
) : (EvaluationContext) -> DisplayItem.Styling? {
  override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Styling? {
    if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) return null

    val bindings = Bindings.tryWithSpecBindings(
      node.bindings,
      calculator.log,
      evaluationContext
    )

    val childItems = mutableListOf<DisplayItem>()

    return bindings.run(namespace, ThrowingStylingItemValue(
      node,
      forceHeight,
      availableWidth,
      calculator,
      childItems,
      itemInfo,
      columnSpan,
      layoutModifiers
    ))
  }

  companion object {
    internal fun forceAsRounded(
      calculator: SizeCalculator,
      exp: Any
    ): Double {
      return calculator.rounder(forceAsDouble(exp))
    }
  }
}
