/*
 * Exposes a laid-out item's frame and baselines as named values for evaluation.
 */
package fi.selbenix.maggio.library.n3k

data class ArticleRelativePositionedItem(
    val frame: LayoutRect,
    val firstBaseline: Double?,
    val lastBaseline: Double?
) : EvaluationNamespace {
    override operator fun get(name: String): Any? {
        // Baselines are stored as offsets from the frame top, so y 10 with firstBaseline 8 gives
        // 18. A null baseline falls back to maxY. Unknown names yield null.
        return when (name) {
            "x", "minX" -> frame.x
            "y", "minY" -> frame.y
            "width" -> frame.width
            "height" -> frame.height
            "maxX" -> frame.maxX
            "maxY" -> frame.maxY
            "midX" -> frame.midX
            "midY" -> frame.midY
            "firstBaseline" -> firstBaseline?.let { frame.y + it } ?: frame.maxY
            "baseline" -> firstBaseline?.let { frame.y + it } ?: frame.maxY
            "lastBaseline" -> lastBaseline?.let { frame.y + it } ?: frame.maxY
            else -> null
        }
    }
}
