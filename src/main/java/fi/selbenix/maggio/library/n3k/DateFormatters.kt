/*
 * Formats a date by picking, for a named format reference, the first conditional format whose
 * condition holds and applying the SimpleDateFormat at the same position. Formatters are built
 * once from the spec and keyed by the same reference names, so each conditional list and its
 * formatter list must stay in the same order. Every failure is raised as FormatError with the
 * lookup details.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ConditionalDateFormat
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.editions.internal.util.LocaleContextHolder
import java.text.SimpleDateFormat
import java.util.Date

class DateFormatters(val specDateFormats: Map<String, List<ConditionalDateFormat>>, val dateFormatters: Map<String, List<SimpleDateFormat>>) {
    companion object {
        /**
         * Each pattern is compiled with the locale current at construction time, and the spec's
         * list order is kept so index i in both maps refers to the same format.
         */
        fun makeFromSpec(specDateFormats: Map<String, List<ConditionalDateFormat>>): DateFormatters =
            DateFormatters(specDateFormats, specDateFormats.mapValues { it.value.map { SimpleDateFormat(it.dateFormat.pattern, LocaleContextHolder.localeContext.locale) } })

        fun makeFromLayoutSpec(layoutSpec: LayoutSpecification): DateFormatters = DateFormatters.makeFromSpec(layoutSpec.dateFormats)
    }

    class FormatError(override val message: String, override val cause: Throwable?, val context: Map<String, Any>) : Exception(message, cause)

    /**
     * Resolves the reference through the context namespace rather than specDateFormats, then
     * delegates once the value is known to be a list.
     */
    fun formatDate(date: Date, isDateOnlyDate: Boolean, formatReference: String, context: EvaluationContext): String {
        val rawFormat = context.namespace.get(formatReference)
                ?: throw FormatError("No date format found", null, mapOf("formatReference" to formatReference))

        val format = (rawFormat as? List<Any?>)
                ?: throw FormatError("Value wasn't a list", null, mapOf("formatReference" to formatReference, "format" to rawFormat))

        if (format.first() !is ConditionalDateFormat?) {
            throw FormatError("Value wasn't a list of ConditionalDateFormats", null, mapOf("formatReference" to formatReference, "format" to rawFormat))
        }

        return formatDate(date, isDateOnlyDate, formatReference, format as List<ConditionalDateFormat>, context)
    }

    /**
     * For conditions [false, true, true] the first match is index 1, so the second formatter under
     * formatReference is used.
     */
    fun formatDate(date: Date, isDateOnlyDate: Boolean, formatReference: String, conditionalFormats: List<ConditionalDateFormat>, context: EvaluationContext): String {
        val dateMap = mapOf<String, Any>("date" to date, "isDateOnlyDate" to isDateOnlyDate)
        // The overlay lets conditionals refer to date and isDateOnlyDate by name.
        val datedContext = context.withOverlayNamespace(MapNamespace(dateMap))

        val index = try {
            conditionalFormats.map {
                it.conditional
            }.indexOfFirst {
                evaluateConditional(it, datedContext)
            }

        } catch (throwable: Throwable) {
            throw FormatError("Date format evaluation error", throwable, mapOf<String, Any>())
        }

        // indexOfFirst returns -1 when no conditional is true.
        if (index < 0) {
            throw FormatError("No matching formatter found for date", null, mapOf("formatReference" to formatReference, "date" to date))
        }

        val formattersList = dateFormatters[formatReference]
            ?: throw FormatError("No date formatter found", null, mapOf("formatReference" to formatReference))

        // The list from the namespace can be longer than the formatters built from the spec, so
        // the index is bounds-checked.
        if (index in formattersList.indices) {
            return formattersList[index].format(date)
        } else {
            throw FormatError("No date formatter found", null, mapOf("formatReference" to formatReference, "index" to index))
        }
    }
}
