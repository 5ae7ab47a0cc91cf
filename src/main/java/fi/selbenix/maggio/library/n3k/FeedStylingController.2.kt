package fi.selbenix.maggio.library.n3k

/**
 * Only the display item of each positioned article is inspected; positions are dropped.
 */
internal fun findImages(positionedItems: List<PositionedArticle>): List<DisplayItem.Image> {
  val displayItems = positionedItems.map { it.positionedItem.displayItem }
  return findDisplayItemImages(displayItems)
}

private fun findDisplayItemImages(items: List<DisplayItem>): List<DisplayItem.Image> {
  val images = mutableListOf<DisplayItem.Image>()

  // Styling items are searched recursively, so nested images come back in depth-first order with
  // the parents' order kept.
  items.forEach { item ->
    val found = when (item) {
      is DisplayItem.Image -> listOf(item)
      is DisplayItem.Text -> listOf()
      is DisplayItem.Rectangle -> listOf()
      is DisplayItem.Spacer -> listOf()
      is DisplayItem.Styling -> findDisplayItemImages(item.children)
    }
    images.addAll(found)
  }

  return images
}
