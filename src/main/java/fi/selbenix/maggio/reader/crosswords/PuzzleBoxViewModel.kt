/*
 * Mutable display state of one cell: position, colour, focus and letter.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.Rect

class PuzzleBoxViewModel(
    val idx: Int,
    val id: String,
    val rect: Rect,
    var backgroundColor: Int,
    var hasFocus: Boolean,
    var `char`: String,
)
