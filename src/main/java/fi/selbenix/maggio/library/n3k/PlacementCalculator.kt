package fi.selbenix.maggio.library.n3k

/**
 * Only items with an id are recorded, and a later item with the same id replaces the earlier one;
 * only Styling children are visited.
 */
private fun addDisplayItems(item: DisplayItem, displayItemsByNodeId: MutableMap<String, Any>) {
    when (item) {
        is DisplayItem.Image -> {
            item.id?.let { id ->
                displayItemsByNodeId[id] = item
            }
        }
        is DisplayItem.Rectangle -> {
            item.id?.let { id ->
                displayItemsByNodeId[id] = item
            }
        }
        is DisplayItem.Styling -> {
            item.id?.let { id ->
                displayItemsByNodeId[id] = item
            }
            for (child in item.children) {
                addDisplayItems(child, displayItemsByNodeId)
            }
        }
        is DisplayItem.Text -> {
            item.id?.let { id ->
                displayItemsByNodeId[id] = item
            }
        }
        is DisplayItem.Spacer -> {}
    }
}

private fun <NS : EvaluationNamespaceWritable> modifySelf(
    namespace: NS,
    block: (MutableMap<String, Any>) -> Unit,
) {
    // Nothing is written when the namespace has no writable "self" entry.
    val selfNamespace: MutableMapNamespace = namespace["self"] as? MutableMapNamespace
        ?: return
    block(selfNamespace.values)
}

/**
 * Depth-first search: a squeezable match at one level wins before that item's children are
 * searched.
 */
private fun squeezableItem(nodeId: String, positionedItems: List<PositionedItem>): PositionedItem? {
    for (positionedItem in positionedItems) {
        if (positionedItem.isSqueezable && positionedItem.nodeId == nodeId) {
            return positionedItem
        }

        val descendantItem = squeezableItem(nodeId, positionedItem.children)
        if (descendantItem != null) {
            return descendantItem
        }
    }
    return null
}

private fun <NS : EvaluationNamespaceWritable> addToSelf(
    namespace: NS,
    size: Size,
    parentOrigin: LayoutPoint,
    parentInArticle: LayoutPoint,
) {
    modifySelf(namespace) { self ->
        self["height"] = size.height
        self["width"] = size.width
        // defaultX and defaultY come from the parent origin, while the translate values come from
        // the parent's position in the article.
        self["defaultX"] = parentOrigin.x
        self["defaultY"] = parentOrigin.y
        self["translateX"] = parentInArticle.makeTranslateX()
        self["translateY"] = parentInArticle.makeTranslateY()
    }
}
