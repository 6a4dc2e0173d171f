/*
 * Holds a sudoku puzzle's grid size.
 */
package fi.selbenix.editions.reader.crosswords

import fi.selbenix.common.IntSize

data class SudokuModel(val size: IntSize)
