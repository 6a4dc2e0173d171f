package fi.selbenix.maggio.library.n3k

// Recursively extracting ids from nested display items
internal fun addDisplayItems(item: DisplayItem, displayItemsById: DisplayItemsById) {
    // Items without an id are not registered, and a later item with the same id replaces an
    // earlier one. Only Styling and HStack are searched for children, and Spacer is skipped.
    when (item) {
        is DisplayItem.Image -> {
            item.id?.let { id -> displayItemsById[id] = item }
        }

        is DisplayItem.Rectangle -> {
            item.id?.let { id -> displayItemsById[id] = item }
        }

        is DisplayItem.Spacer -> Unit

        is DisplayItem.Styling -> {
            item.id?.let { id -> displayItemsById[id] = item }
            item.children.forEach { addDisplayItems(it, displayItemsById) }
        }

        is DisplayItem.Text -> {
            item.id?.let { id -> displayItemsById[id] = item }
        }

        is DisplayItem.Video -> {
            item.id?.let { id -> displayItemsById[id] = item }
        }

        is DisplayItem.HStack -> {
            item.id?.let { id -> displayItemsById[id] = item }
            item.children.forEach { addDisplayItems(it, displayItemsById) }
        }
    }
}

internal fun <NS> NS.modifySelf(block: (MutableMap<String, Any>) -> Unit)
        where NS : EvaluationNamespaceWritable {

    // Does nothing when "self" is absent or is not a MutableMapNamespace.
    val self = get("self") as? MutableMapNamespace ?: return
    block(self.values)
}

internal fun <NS> NS.addToSelf(
    size: Size,
    position: LayoutPoint,
    translate: LayoutPoint,
) where NS : EvaluationNamespaceWritable {
    modifySelf {
        it["height"] = size.height
        it["width"] = size.width
        it["defaultX"] = position.x
        it["defaultY"] = position.y
        it["translateX"] = translate.makeTranslateX()
        it["translateY"] = translate.makeTranslateY()
    }
}

// Groups the items by whether they have a sticky; the items with a sticky
// are placed after the other items.
internal fun List<ColumnPositionedItem>.pickStickiesFirst(): List<ColumnPositionedItem> {
    // groupBy keeps the input order within each group, so each part stays in its original order.
    val whereStickiesFirst = groupBy { if (it.sticky != null) "stickies" else "normal" }
    val stickies = whereStickiesFirst["stickies"] ?: emptyList()
    val normal = whereStickiesFirst["normal"] ?: emptyList()
    return normal + stickies
}

internal fun squeezableItem(
    uuid: String,
    items: List<PositionedItem>,
): PositionedItem? {
    // Pre-order depth-first search, so an item is checked before its children and the first match
    // wins.
    items.forEach { item ->
        if (item.isSqueezable && item.nodeId == uuid) {
            return item
        }
        val found = squeezableItem(uuid, item.children)
        if (found != null) {
            return found
        }
    }
    return null
}
