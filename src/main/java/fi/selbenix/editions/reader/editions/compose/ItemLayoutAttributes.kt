/*
 * Holds one item's immutable layout geometry: its own rect, its neighbours' rects, padding,
 * snapping points, ids, depth and zoom.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import java.util.UUID

data class ItemLayoutAttributes(
	val index: Int,
	val rect: Rect,
	val leftItemRect: Rect,
	val rightItemRect: Rect,
	val padding: Padding,
	val snappingPoints: List<Float>,
	val ids: List<UUID>,
	val zIndex: Float = 0.0f,
	val zoom: Float = 1.0f,
	val skipFromGridLayout: Boolean = false
) {
	/**
	 * Counts entries in ids, duplicates included.
	 */
	val numItems: Int get() = ids.size

	/**
	 * Changes [rect] so it starts at [origin] without changing the size.
	 */
	fun moveTo(origin: Offset): ItemLayoutAttributes {
		// For example, rect (10, 10, 50, 30) moved to (0, 5) becomes (0, 5, 40, 25).
		return copy(
			rect = Rect(
				origin.x,
				origin.y,
				origin.x + rect.width,
				origin.y + rect.height
			)
		)
	}

	override fun toString(): String {
		// Only index, rect and padding are printed.
		return "ItemLayoutAttributes(index=$index, rect=$rect, padding=$padding)"
	}
}
