/*
 * Bundles one layout result: nested lists of positioned items, an optional sticky item and
 * background color, and the state keys accessed.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.ColorGroup

data class LayoutOutput(
    val accessedStateKeys: Set<String>,
    val backgroundColor: ColorGroup?,
    val positionedItems: List<List<ListPositionedItem>>,
    val stickyItem: ListPositionedItem?,
)
