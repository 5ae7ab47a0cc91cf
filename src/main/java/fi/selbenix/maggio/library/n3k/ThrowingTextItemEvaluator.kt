/*
 * Turns a TextNode into a measured DisplayItem.Text, or returns null after logging a warning when
 * no style or text can be produced. It resolves the text style from several accepted types and
 * builds the text from the node's source, join or concatenate, checked in that order. The text is
 * then measured with an Android StaticLayout at a width converted from dp to pixels. The resulting
 * sizes are scaled back and rounded. A finished item that has an id is stored in the namespace
 * under that id.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.common.appconfig.n3k.TextNodeJoin
import fi.selbenix.common.appconfig.n3k.TextSide
import fi.selbenix.common.appconfig.n3k.TextStyle

internal class ThrowingTextItemEvaluator(
  private val node: TextNode,
  private val calculator: SizeCalculator,
  private val namespace: SplitNamespace,
  private val itemInfo: ItemInfo,
  private val availableHeight: Double?,
  private val availableWidth: Double
) : (EvaluationContext) -> DisplayItem.Text? {
  override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Text? {
    if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) return null

    // The text style expression is evaluated against the evaluation context, not the split
    // namespace.
    val unevaluatedTextStyle = evaluateWith(evaluationContext, node.textStyle)

    if (unevaluatedTextStyle == null) {
      calculator.log.warn("No text style found", null, mapOf(
        "expression" to node.textStyle
      ))
      return null
    }

    // Three forms are accepted, in this order: a namespace wrapper carrying a built style, a raw
    // TextStyle converted through DisplayTextStyle.make, or a DisplayTextStyle itself. Any other
    // type logs a warning and yields null.
    val evaluatedTextStyle = (unevaluatedTextStyle as? EvaluationNamespaceTextStyleWrapper)?.textStyle
        ?: (unevaluatedTextStyle as? TextStyle)?.let {
          DisplayTextStyle.make(it, calculator.log, calculator.typefaceMetrics, evaluationContext)
        }
        ?: unevaluatedTextStyle as? DisplayTextStyle
        ?: run {
          calculator.log.warn("Text style expression resulted in unrecognized type", null, mapOf(
            "expression" to node.textStyle,
            "value" to unevaluatedTextStyle
          ))
          return null
        }

    val padding = node.padding?.let {
      calculator.edgeInsets(it, namespace).rounded(calculator.rounder)
    } ?: EdgeInsets.zero

    // Only the first non-null of source, join and concatenate is used, and a node with none of
    // them yields null.
    val spannableString: SpannableString? = if (node.source != null) {
      calculator.spannableString(node, evaluationContext, namespace, null)
    } else if (node.join != null) {
      evaluateJoin(calculator, evaluatedTextStyle, namespace, node.join!!)
    } else if (node.concatenate != null) {
      // Each concatenated entry is evaluated as its own text item with the same available size.
      // Entries that yield null are skipped, so an all-null list produces an empty string rather
      // than null.
      SpannableStringBuilder("").also { builder ->
        for (item in node.concatenate!!) {
          calculator.textItem(item, itemInfo, availableHeight, availableWidth, namespace)?.let { builder.append(it.spannableString) }
        }
      }.let { SpannableString(it) }
    } else {
      calculator.log.warn("No usable source, join or concatenate found on text node")
      return null
    }

    // Source and join can still produce null text, and that also ends evaluation with a warning.
    val text = spannableString ?: run {
      calculator.log.warn("No text value found", null, mapOf(
        "content" to node.content
      ))
      return null
    }

    val backgroundColor: DisplayColorVariants? = node.backgroundColor
      ?.let { evaluateWith(evaluationContext, it) }
      ?.let { calculator.color(it) }

    val maxWidth = node.maxWidth?.let {
      forceAsRounded(calculator, calculator.requireEvaluate(it, node, "maxWidth", namespace))
    }

    // An explicit width has the horizontal padding removed here. For example, a width of 200 with
    // a padding width of 16 leaves 184 for the text.
    val width = node.width?.let { evaluateWith(evaluationContext, it) }
        ?.let { forceAsRounded(calculator, it) - padding.width }

    // Extra line spacing is converted from dp to pixels before it reaches StaticLayout. The
    // defaults of 0.0 spacing and a 1.0 multiplier leave line spacing unchanged.
    val lineSpacing = evaluatedTextStyle.lineSpacing?.let { evaluateWith(evaluationContext, it) }
        ?.let { forceAsRounded(calculator, it) }?.let { calculator.scaler.dpToPixels(it) }
        ?: 0.0

    val lineHeightMultiplier = evaluatedTextStyle.lineHeightMultiplier?.let { evaluateWith(evaluationContext, it) }
        ?.let { forceAsDouble(it) }
        ?: 1.0

    // The layout width comes from the explicit width if set, then from maxWidth without
    // subtracting padding. Otherwise it is the floored available width minus the ceiled padding.
    // For example, an available width of 320.7 with padding of 15.2 gives 320 minus 16, which is
    // 304.
    val trimmedTotalSize = width ?: maxWidth ?: (Math.floor(availableWidth) - Math.ceil(padding.width))

    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    // On API 23 and above the builder is used, and it never sets the style's alignment; only the
    // older constructor maps the TextSide to a Layout.Alignment.
    val embeddedLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Marshmallow
      val builder = StaticLayout.Builder.obtain(text, 0, text.length, paint, calculator.scaler.dpToPixels(trimmedTotalSize.toDouble()).toInt())
          .setLineSpacing(lineSpacing.toFloat(), lineHeightMultiplier.toFloat())
          .setIncludePad(true)
          .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
          .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
          .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
          .setMaxLines(Int.MAX_VALUE)

      // Justification and fallback line spacing are set only on API levels that provide these
      // builder methods.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        builder.setJustificationMode(Layout.JUSTIFICATION_MODE_NONE)
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        builder.setUseLineSpacingFromFallbacks(true)
      }

      builder.build()
    } else {
      val alignment: Layout.Alignment = when (evaluatedTextStyle.alignment.side) {
        TextSide.LEFT -> Layout.Alignment.ALIGN_NORMAL
        TextSide.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
        TextSide.CENTER -> Layout.Alignment.ALIGN_CENTER
      }

      StaticLayout(text, paint, calculator.scaler.dpToPixels(trimmedTotalSize.toDouble()).toInt(), alignment, lineHeightMultiplier.toFloat(), lineSpacing.toFloat(), true)
    }

    // An explicit height replaces the measured one, and an expression that evaluates to null falls
    // back to measuring. The measured height is converted from layout pixels back through
    // scalePixels and then rounded.
    val effectiveHeight = node.height?.let { evaluateWith(evaluationContext, it) }
        ?.let { it?.let { it1 -> forceAsRounded(calculator, it1) } }
        ?: calculator.rounder(calculator.scaler.scalePixels(embeddedLayout.height.toDouble()))

    // Without an explicit width, the natural single-line width plus one pixel is used. The min
    // caps the reported width at the layout's width, so text that wraps reports the layout width
    // instead.
    val effectiveWidthToUse = width ?: calculator.scaler.scalePixels((Layout.getDesiredWidth(text, paint) + 1).toDouble())
    val effectiveWidth = calculator.rounder(minOf(effectiveWidthToUse, calculator.scaler.scalePixels(embeddedLayout.width.toDouble())))

    val item = DisplayItem.Text(
      backgroundColor = backgroundColor ?: DisplayColorVariants.clear,
      id = node.id,
      firstBaseline = node.firstBaseline,
      fontDescriptor = evaluatedTextStyle.font.fontDescriptor,
      foregroundColor = evaluatedTextStyle.color,
      lineHeightMultiplier = lineHeightMultiplier,
      lineSpacing = lineSpacing,
      midY = node.midY,
      padding = padding,
      positionSwitch = node.positionSwitch,
      size = Size(
        effectiveWidth,
        effectiveHeight
      ),
      tapTarget = node.tapTarget?.let { evaluateWith(evaluationContext, it) },
      spannableString = text,
      textFirstBaseline = -evaluatedTextStyle.font.metrics.ascent.toDouble(),
      textLastBaseline = effectiveHeight - evaluatedTextStyle.font.metrics.descent,
      x = node.x,
      y = node.y
    )

    // Only items that have an id are recorded in the namespace, and only once they are fully
    // built.
    item.id?.let { namespace.set(it, item) }

    return item
  }

  private fun evaluateWith(context: EvaluationContext, node: ExpressionTreeNode): kotlin.Any? {
    return evaluate(node, context)
  }

  /**
   * Joined text is built by the calculator from the resolved style and the namespace.
   */
  private fun evaluateJoin(calculator: SizeCalculator, style: DisplayTextStyle, namespace: SplitNamespace, join: TextNodeJoin): SpannableString? {
    return calculator.joinedText(join, style, namespace)
  }

  /**
   * Works the same way as the styling evaluator's companion helper: the value is coerced to a
   * Double and then passed through the calculator's rounder.
   */
  private fun forceAsRounded(
    calculator: SizeCalculator,
    exp: kotlin.Any
  ): Double {
    return calculator.rounder(forceAsDouble(exp))
  }
}
