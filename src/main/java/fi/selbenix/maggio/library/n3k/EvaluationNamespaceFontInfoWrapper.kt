/*
 * Exposes a text style's point size, line height and cap height to expressions; any other name
 * yields null.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceFontInfoWrapper(val textStyle: DisplayTextStyle) : EvaluationNamespace {
    override fun get(name: String): Any? {
        return when (name) {
            "pointSize" -> textStyle.font.fontDescriptor.size
            "lineHeight" -> {
                val metrics = textStyle.font.metrics
                // For example, top -10, bottom 3 and leading 2 give 3 - (-10) + 2 = 15.
                metrics.bottom - metrics.top + metrics.leading
            }
            "capHeight" -> -textStyle.font.metrics.top
            else -> null
        }
    }
}
