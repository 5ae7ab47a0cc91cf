package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import java.util.Calendar
import java.util.Date

/**
 * A missing condition includes the item; a condition that throws excludes it, after logging a
 * warning.
 */
fun evaluateIncludeIf(
    includeIf: ExpressionTreeNode?,
    log: StylingLog,
    context: EvaluationContext,
): Boolean {
    if (includeIf == null) {
        return true
    }
    return try {
        evaluateConditional(includeIf, context)
    } catch (e: Exception) {
        log.warn("Error evaluating includeIf", e, mapOf("conditional" to includeIf))
        false
    }
}

/**
 * Uses the default time zone and ignores milliseconds, so a midnight timestamp in another zone is
 * not date-only.
 */
fun Date.isDateOnly(): Boolean {
    val calendar = Calendar.getInstance()
    calendar.time = this
    val hour = calendar[Calendar.HOUR_OF_DAY]
    val minute = calendar[Calendar.MINUTE]
    val second = calendar[Calendar.SECOND]
    return hour == 0 && minute == 0 && second == 0
}

/**
 * Does nothing when "self" is absent or is not a mutable map.
 */
fun <NS : EvaluationNamespaceWritable> NS.modifySelf(modify: (MutableMap<String, Any>) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    modify(this["self"] as? MutableMap<String, Any> ?: return)
}
