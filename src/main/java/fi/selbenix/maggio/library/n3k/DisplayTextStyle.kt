/*
 * Builds a display text style from a configuration text style by resolving its color, evaluating
 * its size and measuring the resulting font. The TextStyle overload passes literal values through
 * or evaluates expressions, then hands any TextStyleValue to the TextStyleValue overload, which
 * resolves it inside a log context. Each failure is logged and gives a null result instead of an
 * exception.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.TextStyleValue

data class DisplayTextStyle(
    val source: TextStyleValue?,
    val alignment: TextAlignment,
    val font: MeasuredFontDescriptor,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
    val color: DisplayColorVariants,
) {
    companion object {
        /**
         * Resolution runs as a chain of color, size, font descriptor and metrics. The first
         * missing piece logs its own warning and yields null, so the warning names the step that
         * stopped it.
         */
        fun make(
            textStyleValue: TextStyleValue,
            log: StylingLog,
            typefaceMetrics: TypefaceMetrics,
            context: EvaluationContext,
        ): DisplayTextStyle? {
            log.addContextKey("textStyleValue", textStyleValue)
            // A literal color wins. The reference lookup runs only when there is no inline value,
            // and a namespace value that is not a DisplayColorVariants also counts as a missing
            // color.
            return try {
                // An empty reference is treated as no reference at all.
                val color = textStyleValue.color.asValue?.let { DisplayColorVariants.specColors(it.variants) }
                    ?: textStyleValue.color.asRef?.reference?.takeIf { it.isNotEmpty() }?.let { context.namespace.value(it) } as? DisplayColorVariants

                color?.let {
                    val size = evaluate(textStyleValue.size, context)?.let { forceAsDouble(it) }

                    size?.let {
                        context.fonts.fontDescriptor(textStyleValue, size)?.let {
                            val metrics = typefaceMetrics.metricsForFontDescriptor(it)
                            DisplayTextStyle(
                                source = textStyleValue,
                                alignment = textStyleValue.alignment,
                                font = MeasuredFontDescriptor(it, metrics),
                                lineHeightMultiplier = textStyleValue.lineHeightMultiplier,
                                lineSpacing = textStyleValue.lineSpacing,
                                color = color,
                            )
                        } ?: run {
                            log.warn("Could not create font descriptor from text style")
                            null
                        }
                    } ?: run {
                        log.warn("Didn't find valid size in text style")
                        null
                    }
                } ?: run {
                    log.warn("Didn't find color in text style")
                    null
                }
            } catch (それ: Exception) {
                log.warn("Caught an exception trying to create a DisplayTextStyle", それ)
                null
            } finally {
                // This runs on every exit, including the early nulls and caught exceptions, so the
                // addContextKey above is always matched by one pop.
                log.popContext()
            }
        }

        fun make(
            specTextStyle: TextStyle,
            log: StylingLog,
            typefaceMetrics: TypefaceMetrics,
            context: EvaluationContext,
        ): DisplayTextStyle? {
            // An expression may evaluate to a finished DisplayTextStyle, which is returned as is,
            // or to a TextStyleValue, which goes through the full resolution above. Anything else,
            // null included, is logged and gives null.
            return when (specTextStyle) {
                is TextStyle.Value -> make(specTextStyle.value, log, typefaceMetrics, context)

                is TextStyle.Expression -> evaluate(specTextStyle.expr, context).let { value ->
                    when (value) {
                        is DisplayTextStyle -> value
                        is TextStyleValue -> make(value, log, typefaceMetrics, context)
                        else -> {
                            log.warn("Text style expression value was not a TextStyleValue", additionalContext = mapOf("value" to (value ?: "(null)")))
                            null
                        }
                    }
                }
            }
        }
    }
}
