/*
 * Exposes a text style to evaluation under "font" only, building its font-info wrapper lazily;
 * every other name yields null.
 */
package fi.selbenix.maggio.library.n3k

internal data class EvaluationNamespaceTextStyleWrapper(val textStyle: DisplayTextStyle) : EvaluationNamespace {
    val fontInfo: EvaluationNamespaceFontInfoWrapper by  lazy {
        EvaluationNamespaceFontInfoWrapper(textStyle)
    }

    override fun get(name: String): Any? {
        return when (name) {
            "font" -> fontInfo
            else -> null
        }
    }
}
