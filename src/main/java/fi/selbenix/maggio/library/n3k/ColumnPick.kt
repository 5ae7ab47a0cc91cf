/*
 * Holds a column index and a new-row flag; starting is column 0 on a new row.
 */
package fi.selbenix.maggio.library.n3k

internal data class ColumnPick(val index: Int, val newRow: Boolean) {
    companion object {
        val starting: ColumnPick by lazy {
            ColumnPick(index = 0, newRow = true)
        }
    }
}
