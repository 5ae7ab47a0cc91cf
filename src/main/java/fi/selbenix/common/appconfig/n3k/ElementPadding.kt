/*
 * Models an element's padding as one of three shapes: one value for every side, separate vertical
 * and horizontal values, or four per-side values; the as* getters return null for any other shape.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ElementPadding {
    data class Single(val padding: ParsedPadding) : ElementPadding()
    data class Directional(
        val vertical: ParsedPadding,
        val horizontal: ParsedPadding,
    ) : ElementPadding()

    data class AllSides(
        val top: ParsedPadding,
        val right: ParsedPadding,
        val bottom: ParsedPadding,
        val left: ParsedPadding,
    ) : ElementPadding()

    val asSingle: Single?
        get() = this as? Single

    val asDirectional: Directional?
        get() = this as? Directional

    val asAllSides: AllSides?
        get() = this as? AllSides
}
