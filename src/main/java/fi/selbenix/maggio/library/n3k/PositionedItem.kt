/*
 * Wraps a laid-out display item with its frame, its parent's offset within the article and its
 * positioned children. It serves geometry by name through the EvaluationNamespace lookup, so
 * callers can read values such as x, maxY, midX or baseline.
 */
package fi.selbenix.maggio.library.n3k

public data class PositionedItem(public val frame: LayoutRect, public val parentInArticle: LayoutPoint, public val displayItem: DisplayItem, public val children: List<PositionedItem>) : EvaluationNamespace {
    override fun get(name: String): Any? {
        // For Text items, a baseline is frame.y plus the top padding plus the text baseline; other
        // items fall back to maxY. articleFrame shifts the frame by parentInArticle, so frame.x 10
        // with a parent x of 40 gives 50. Unknown names return null.
        return when (name) {
            "minX", "x" -> frame.x
            "minY", "y" -> frame.y
            "maxX" -> frame.maxX
            "maxY" -> frame.maxY
            "width" -> frame.width
            "height" -> frame.height
            "midX" -> frame.midX
            "midY" -> frame.midY
            "firstBaseline", "baseline" -> (displayItem as? DisplayItem.Text)?.let { frame.y + it.padding.top + it.textFirstBaseline } ?: frame.maxY
            "lastBaseline" -> (displayItem as? DisplayItem.Text)?.let { frame.y + it.padding.top + it.textLastBaseline } ?: frame.maxY
            "articleFrame" -> ArticleRelativePositionedItem(LayoutRect(x =  parentInArticle.x + frame.x, y =  frame.y + parentInArticle.y, width =  frame.width, height =  frame.height), (displayItem as? DisplayItem.Text)?.let { it.padding.top + it.textFirstBaseline }, (displayItem as? DisplayItem.Text)?.let { it.padding.top + it.textLastBaseline } )
            else -> null
        }
    }

    public fun isSqueezable(): Boolean {
        return when (displayItem) {
            is DisplayItem.Rectangle, is DisplayItem.Image, is DisplayItem.Text -> true
            is DisplayItem.Styling, is DisplayItem.Spacer -> false
        }
    }

    public val nodeId: String? get() = displayItem.nodeId
}
