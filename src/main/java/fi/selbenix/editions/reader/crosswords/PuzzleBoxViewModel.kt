package fi.selbenix.editions.reader.crosswords

import android.graphics.Rect

/**
 * Display state of one box; idx is its position in CrosswordsModel.boxes.
 */
data class PuzzleBoxViewModel(
    val idx: Int,
    val id: String,
    val rect: Rect,
    var backgroundColor: Int,
    var hasFocus: Boolean,
    var char: String,
)
