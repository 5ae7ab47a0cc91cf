package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.FloatSide

/**
 * Finds a place for components in the screen grid and produces `ColumnPositionedItem` output.
 */
class ColumnPositionCalculator(
    private val screenLayouter: ScreenLayouter,
) {

    /**
     * Returns the first free run of columns for the span, searched from the left edge for LEFT and
     * from the right edge for RIGHT. The span must be positive; zero would match any column
     * without marking one.
     */
    private fun pickColumn(allocationState: MutableSet<Int>, side: FloatSide, requestedSpan: Int): ColumnPick {
        require(requestedSpan > 0)
        val screenColumns = screenLayouter.getNumberOfColumns()
        when (side) {
            FloatSide.LEFT -> {
                for (i in 0 until screenColumns) {
                    if (canFitLeft(requestedSpan, screenColumns, allocationState, i)) {
                        return ColumnPick(index = i, newRow = false)
                    }
                }
            }
            FloatSide.RIGHT -> {
                // Walks from the last column down, so the first free column found becomes the
                // right end of the item and the start is derived from it.
                for (i in (0 until screenColumns).reversed()) {
                    if (canFitRight(requestedSpan, allocationState, i)) {
                        // Converts the right-end column to a start column: with 4 columns and span
                        // 2, a free column 3 gives start 2.
                        return ColumnPick(index = i - requestedSpan + 1, newRow = false)
                    }
                }
            }
        }

        // nothing fits in the current row, so fall back to the starting column
        return ColumnPick.starting
    }

    /**
     * Items are handled in list order, and each one only sees the columns already taken in the
     * current row. Items that are not Styling are skipped and produce no output.
     */
    fun position(items: List<SizedItem>): List<ColumnPositionedItem> {
        val screenColumns = screenLayouter.getNumberOfColumns()
        val allocationState = mutableSetOf<Int>()

        val positioned = mutableListOf<ColumnPositionedItem>()

        // Starts at -1 so that the first startNewRow() call yields row 0.
        var row = -1
        fun startNewRow() {
            allocationState.clear()
            row += 1
        }

        var lastFloat: FloatSide? = null
        for (item in items) {
            val displayItem = item.displayItem
            if (displayItem !is DisplayItem.Styling) {
                continue
            }

            var span = displayItem.columnSpan
            val displayItemIsFirstInGroup = item.isFirstInGroup
            val fl = displayItem.float

            // Carousel items never take part in column allocation: column and span are always 0,
            // and only the first item of a group moves to a new row.
            if (item.isInsideCarousel) {
                // carousel items start a new row only with the first item of their group

                if (displayItemIsFirstInGroup) {
                    startNewRow()
                }

                positioned.add(
                    ColumnPositionedItem(
                        item = item,
                        startsNewRow = displayItemIsFirstInGroup,
                        column = 0,
                        columnSpan = 0,
                        row = row,
                    )
                )

                // this display item is done; on to the next one
            } else if (lastFloat != null && !displayItemIsFirstInGroup && span > 0) {
                // place in same row with an earlier item with a preferred float

                val side = displayItem.float ?: FloatSide.LEFT
                val pick = pickColumn(allocationState, side, span)
                // Checked before marking, so the columns are recorded in the row the item actually
                // lands in.
                if (pick.newRow) {
                    startNewRow()
                }
                allocationState.markColumns(pick.index, span)

                positioned.add(
                    ColumnPositionedItem(
                        item = item,
                        startsNewRow = pick.newRow,
                        column = pick.index,
                        columnSpan = span,
                        row = row,
                    )
                )
            } else if (fl != null) {
                // place earlier float preference to either side if possible

                startNewRow()
                val allocationSpan = span.takeIf { it > 0 } ?: screenColumns // a zero span fills out the row
                val pick = pickColumn(allocationState, fl, allocationSpan)
                allocationState.markColumns(fromIndex = pick.index, allocationSpan)

                positioned.add(
                    ColumnPositionedItem(
                        item = item,
                        startsNewRow = true,
                        column = pick.index,
                        columnSpan = span,
                        row = row,
                    )
                )
            } else {
                // basic case with no dependency on positioning logic; start from scratch at the left

                startNewRow()
                // Recorded with the item's own span, even when it is 0. Only the allocation below
                // widens a zero span to the full row.
                positioned.add(ColumnPositionedItem(item = item, row = row, startsNewRow = true, column = 0, columnSpan = span))
                // With 3 columns and span 0, columns 0, 1 and 2 are all marked, so the next float
                // in this row finds no space.
                span = span.takeIf { it > 0 } ?: screenColumns // fill out a row if it's not specified to prevent items positioning in the same row
                allocationState.markColumns(fromIndex = 0, requestedSpan = span)
            }

            // Carousel and plain items also reset this, so only the item directly before decides
            // whether the next one may share its row.
            lastFloat = displayItem.float
        }

        return positioned
    }

    private fun canFitLeft(
        requestedSpan: Int,
        screenColumns: Int,
        allocationState: Set<Int>,
        possibleColumnIndex: Int,
    ): Boolean {
        // Every column from the candidate through candidate + span - 1 must lie inside the grid
        // and be free.
        for (column in possibleColumnIndex until requestedSpan + possibleColumnIndex) {
            if (column >= screenColumns) {
                return false // does not fit after next row wrap around
            } else if (allocationState.contains(column)) {
                return false // is already taken
            }
        }
        return true // did fit in columns!
    }

    private fun canFitRight(
        requestedSpan: Int,
        allocationState: Set<Int>,
        possibleColumnIndex: Int,
    ): Boolean {
        // Every column from the derived start through the right-end column must lie inside the
        // grid and be free.
        for (column in (possibleColumnIndex - requestedSpan + 1)..possibleColumnIndex) {
            if (column < 0) {
                return false // does not fit before the first column
            }
            if (allocationState.contains(column)) {
                return false // is already taken
            }
        }
        return true
    }

    private fun MutableSet<Int>.markColumns(fromIndex: Int, requestedSpan: Int) {
        for (i in fromIndex until (requestedSpan + fromIndex)) {
            add(i)
        }
    }
}
