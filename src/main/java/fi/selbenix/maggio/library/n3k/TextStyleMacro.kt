/*
 * Builds a fully resolved display text style from a template whose fields are expressions, falling
 * back to a base style for any field the template leaves unset. run binds the call's evaluated
 * arguments to templateParams as an overlay namespace and evaluates each field there. It then asks
 * context.fonts and context.typefaceMetrics for a font descriptor and its metrics. Missing or
 * wrongly typed values raise EvaluationError through badType and incomplete.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.TextStyleTemplate
import fi.selbenix.common.appconfig.n3k.TextStyleValue

internal data class TextStyleMacro(
    val template: TextStyleTemplate,
    val templateParams: List<String>,
) : Macro {

    // Evaluates the template field chosen by [select]; null when the template leaves it unset.
    private inline fun <reified T : Any> readTemplate(
        eval: (ExpressionTreeNode) -> Any?,
        select: (TextStyleTemplate) -> ExpressionTreeNode?,
    ): T? =
        select(template)?.let { param ->
            (eval(param) ?: throw EvaluationError.MissingValue(param)).let { value ->
                value as? T ?: badType(param, T::class.toString(), value::class.toString())
            }
        }

    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any {
        // Arguments are evaluated in the caller's context and paired by position with
        // templateParams. zip drops extras on either side, so a parameter with no argument stays
        // unbound, and with duplicate names toMap keeps the last value.
        val params = args.map { evaluate(it, context) }.zip(templateParams).map { (value, param) ->
            param to value
        }.toMap()
        val splitContext = context.withOverlayNamespace(MapNamespace(params))
        val eval: (ExpressionTreeNode) -> Any? = { evaluate(it, splitContext) }
        // Only the alignment expression sees textAlignmentsNamespace, layered over the parameter
        // overlay.
        val alignmentContext = splitContext.withOverlayNamespace(textAlignmentsNamespace)

        val textStyle: TextStyleValue? =
            template.base?.let { base ->
                val style = eval(base) ?: throw EvaluationError.MissingValue(base)
                // The base may be a namespace wrapper, whose source is used, or a plain
                // TextStyle.Value.
                when (style) {
                    is EvaluationNamespaceTextStyleWrapper -> style.textStyle.source
                    is TextStyle.Value -> style.value
                    else -> badType(base, "TextStyle or wrapper", style::class.toString())
                }
            }

        // The template value wins over the base; when both are absent, incomplete throws
        // IncompleteValue naming the field.
        val alignment =
            template.alignment?.let { alignment ->
                val value = evaluate(alignment, alignmentContext) ?: throw EvaluationError.MissingValue(alignment)
                value as? TextAlignment ?: badType(alignment, "TextAlignment", value::class.toString())
            } ?: textStyle?.alignment ?: incomplete("alignment")

        val size =
            template.size?.let { size ->
                forceAsDouble(eval(size) ?: throw EvaluationError.MissingValue(size))
            } ?: run {
                // The base's size is itself an expression, evaluated in the parameter context,
                // whereas the base's family, weight and style are used as they are.
                val expression = textStyle?.size ?: incomplete("size")
                forceAsDouble(eval(expression) ?: throw EvaluationError.MissingValue(expression))
            }

        val family = readTemplate<String>(eval, TextStyleTemplate::family) ?: textStyle?.family ?: incomplete("family")
        val weight = readTemplate<Int>(eval, TextStyleTemplate::weight) ?: textStyle?.weight ?: incomplete("weight")
        val style = readTemplate<FontStyle>(eval, TextStyleTemplate::style) ?: textStyle?.style ?: incomplete("style")

        // A null lookup means no font matches, and the error reports family, style and weight but
        // not size.
        val fontDescriptor =
            context.fonts.fontDescriptor(
                family = family,
                style = style,
                weight = weight,
                size = size,
            ) ?: throw EvaluationError.FontNotFound(family, style, weight)
        val typeface = context.typefaceMetrics.metricsForFontDescriptor(fontDescriptor)
        val measuredFontDescriptor =
            MeasuredFontDescriptor(
                fontDescriptor = fontDescriptor,
                metrics = typeface,
            )

        val colors =
            template.color?.let { node ->
                when (val value = eval(node) ?: throw EvaluationError.MissingValue(node)) {
                    is ColorVariants ->
                        DisplayColorVariants.specColors(value)

                    is DisplayColorVariants ->
                        value

                    else -> badType(node, "ColorVariants or DisplayColorStyle", value::class.toString())
                }
            } ?: run {
                val color = textStyle?.color
                val value = color?.asValue

                // A base color given as a reference is looked up in the original context's
                // namespace, not the parameter overlay. A hit returns from run directly; otherwise
                // the result stays null and reaches incomplete.
                if (value == null) {
                    color?.asRef?.reference?.let { reference ->
                        (context.namespace.value(reference) as? DisplayColorVariants)?.let { return@run it }
                    }
                }

                value?.variants?.let(DisplayColorVariants::specColors)
            } ?: incomplete("color")

        // lineHeightMultiplier and lineSpacing may stay null, since no incomplete check applies to
        // them.
        val finalTextStyle =
            DisplayTextStyle(
                source = textStyle,
                alignment = alignment,
                font = measuredFontDescriptor,
                lineHeightMultiplier = template.lineHeightMultiplier ?: textStyle?.lineHeightMultiplier,
                lineSpacing = template.lineSpacing ?: textStyle?.lineSpacing,
                color = colors,
            )

        return finalTextStyle
    }

    /**
     * Returns Nothing, so callers can place it after ?: or as when branches of any type.
     */
    private fun badType(
        node: ExpressionTreeNode,
        expected: String,
        actual: String,
    ): Nothing {
        throw EvaluationError.BadExpressionType(node, expected, actual)
    }

    private fun incomplete(
        fieldName: String,
    ): Nothing {
        throw EvaluationError.IncompleteValue(TextStyleTemplate::class, fieldName)
    }
}
