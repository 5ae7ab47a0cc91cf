package fi.selbenix.maggio.library.n3k

/**
 * Carries an item configured with its column settings.
 *
 * @param row The row of this item. 0 is first; 1 is second; etc.
 * @param column The starting column where this item should be placed. 0 is first; 1 is second; etc.
 */
data class ColumnPositionedItem(
    val item: SizedItem,
    val startsNewRow: Boolean,
    val column: Int,
    val columnSpan: Int,
    val row: Int,
) {
    /**
     * Forwarded from the wrapped item so callers need not reach through `item`.
     */
    val displayItem: DisplayItem
        get() = item.displayItem

    val isFirstInGroup: Boolean
        get() = item.isFirstInGroup

    val isInsideCarousel: Boolean
        get() = item.isInsideCarousel
}
