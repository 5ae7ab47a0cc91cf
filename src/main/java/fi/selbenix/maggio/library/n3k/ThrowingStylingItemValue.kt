/*
 * Evaluates one styling node into a DisplayItem.Styling within a given namespace. Padding, height,
 * width, colors, border, corner radius and shadow are resolved first. Each child of the node's
 * content is then laid out through calculator.displayItem and appended to the childItems list
 * supplied by the caller. That list becomes the item's children. Children always use a linear
 * vertical layout, and properties the node leaves unset fall back to clear, zero or null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.StylingContentNode

internal class ThrowingStylingItemValue(
  private val node: StylingContentNode,
  private val forceHeight: Double?,
  private val availableWidth: Double,
  private val calculator: SizeCalculator,
  private val childItems: MutableList<DisplayItem>,
  private val itemInfo: ItemInfo,
  private val columnSpan: Int,
  private val layoutModifiers: StylingLayoutModifiers,
) : (SplitNamespace) -> DisplayItem.Styling {
  override fun invoke(ns: SplitNamespace): DisplayItem.Styling {

    // Padding is rounded like the other sizes, and missing padding becomes EdgeInsets.zero, so
    // subtracting padding.width for the children is always defined.
    val padding = node.padding?.let {
      calculator.edgeInsets(it, ns).rounded(calculator.rounder)
    } ?: EdgeInsets.zero

    // a forced height takes precedence over the node's own height
    val height: Double? = forceHeight ?: node.height?.let {
      calculator.optionalEvaluate(
        it,
        node,
        "height",
        ns
      )
    }?.let {
      // Only the node's own evaluated height is rounded here. The elvis operator binds looser than
      // the safe-call chain, so a forced height is used exactly as given.
      ThrowingStylingItemEvaluator.forceAsRounded(
        calculator,
        it
      )
    }

    val width: Double? = node.width?.let {
      ThrowingStylingItemEvaluator.forceAsRounded(
        calculator,
        calculator.requireEvaluate(it, node, "width", ns)
      )
    }

    // Without an explicit width, children are sized against the available width. For example, an
    // available width of 320 with a padding width of 16 gives each child 304.
    val widthConstrainedToStyle: Double = width ?: availableWidth

    // The background color uses requireEvaluate, while the other colors use optionalEvaluate. A
    // null color result stays null here and becomes clear in the returned item.
    val backgroundColor: DisplayColorVariants? = node.backgroundColor
      ?.let { calculator.requireEvaluate(it, node, "backgroundColor", ns) }
      ?.let { calculator.color(it) }

    val scrollBackgroundColor: DisplayColorVariants? = node.scrollBackgroundColor
      ?.let { calculator.optionalEvaluate(it, node, "scrollBackgroundColor", ns) }
      ?.let { calculator.color(it) }

    val borderColor: DisplayColorVariants? = node.borderColor
      ?.let { calculator.optionalEvaluate(it, node, "borderColor", ns) }
      ?.let { calculator.color(it) }

    val borderWidth: Double? = node.borderWidth
      ?.let { calculator.optionalEvaluate(it, node, "borderWidth", ns) }
      ?.let { ThrowingStylingItemEvaluator.forceAsRounded(calculator, it) }

    val cornerRadius: Double? = node.cornerRadius
      ?.let { ThrowingStylingItemEvaluator.forceAsRounded(calculator, calculator.requireEvaluate(it, node, "cornerRadius", ns)) }

    // The shadow color is evaluated first. If it yields no color, the whole shadow is dropped and
    // the radius and offset expressions are never evaluated.
    val shadow = node.shadow?.let {
      val color = calculator.color(
        calculator.requireEvaluate(
          it.color, node, "shadow.color", ns
        )
      )

      if (color != null) {
        val radius = calculator.requireEvaluate(it.radius, node, "shadow.radius", ns)
        val offsetX = calculator.requireEvaluate(it.offsetX, node, "shadow.offsetX", ns)
        val offsetY = calculator.requireEvaluate(it.offsetY, node, "shadow.offsetY", ns)

        DisplayShadow(
          color,
          ThrowingStylingItemEvaluator.forceAsRounded(
            calculator,
            radius
          ),
          Size(
            ThrowingStylingItemEvaluator.forceAsRounded(
              calculator,
              offsetX
            ),
            ThrowingStylingItemEvaluator.forceAsRounded(
              calculator,
              offsetY
            )
          )
        )
      } else null
    }

    // Children are appended in content order. One content entry may produce several display items
    // or none, which is why addAll is used. Every child receives this node's resolved height,
    // which may be null.
    for (item in node.content.content) {
      val evaluated = calculator.displayItem(
        item,
        itemInfo,
        height,
        widthConstrainedToStyle - padding.width,
        columnSpan,
        layoutModifiers,
        ns
      )
      childItems.addAll(evaluated)
    }

    // A list layout style exists only for article items; any other ItemInfo gives null.
    val listLayoutStyleType = (itemInfo as? ItemInfo.Article)?.info?.article?.listLayoutStyleType

    val tapTarget = node.tapTarget?.let {
      calculator.optionalEvaluate(it, node, "tapTarget", ns)
    }

    // An anchor that evaluates to anything other than a String becomes null through the safe cast.
    val anchor: String? = node.anchor?.let {
      calculator.optionalEvaluate(it, node, "anchor", ns)
    } as? String

    // The border color and border width stay null when unset, but the background defaults to clear
    // and the corner radius defaults to 0.0.
    return DisplayItem.Styling(
      anchor = anchor,
      backgroundColor = backgroundColor ?: DisplayColorVariants.clear,
      bindings = node.bindings,
      borderColor = borderColor,
      borderWidth = borderWidth,
      childLayout = DisplayItem.Styling.ChildLayout.LinearVertical,
      cornerRadius = cornerRadius ?: 0.0,
      children = childItems,
      columnSpan = columnSpan,
      float = node.float,
      height = height,
      id = node.id,
      listLayoutStyle = listLayoutStyleType,
      maxY = node.maxY,
      minHeight = node.minHeight,
      padding = padding,
      positionSwitch = node.positionSwitch,
      scrollBackground = scrollBackgroundColor,
      shadow = shadow,
      squeezeOrder = node.squeezeOrder,
      tapTarget = tapTarget,
      width = width,
      x = node.x,
      y = node.y,
    )
  }
}
