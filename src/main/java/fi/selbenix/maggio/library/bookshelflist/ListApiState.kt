/*
 * Keeps confirmed items apart from an ordered list of pending operations. computedItems replays
 * those operations onto a copy, so items itself is never touched.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.annotation.SuppressLint

data class ListApiState(
	var items: MutableSet<ListApiItem> = mutableSetOf(),
	val operations: MutableList<IdentifiableOperation> = arrayListOf(),
) {
	val computedItems: Set<ListApiItem>
		@SuppressLint("ImplicitSamInstance")
		get() {
			val computedItems: MutableSet<ListApiItem> = items.toMutableSet()
			// Pending operations are applied in order on top of the stored items.
			for (operation in operations) {
				// GetAll leaves the set unchanged. Add and Delete wrap the raw string in a new
				// ListApiItem, so matching depends on ListApiItem equality.
				when (val op = operation.operation) {
					is Operation.GetAll -> {}
					is Operation.Add -> computedItems.add(ListApiItem(op.item))
					is Operation.Delete -> computedItems.remove(ListApiItem(op.item))
				}
			}
			return computedItems
		}
}
