/*
 * Records a chosen starting column and whether the item must begin a new row.
 */
package fi.selbenix.maggio.library.n3k

internal data class ColumnPick(
    val index: Int,
    val newRow: Boolean,
) {
    companion object {
        val starting: ColumnPick by lazy { ColumnPick(0, newRow = true) }
    }
}
