/*
 * Bundles a spread's edition, image provider, optional bookmarks gateway and callbacks with its
 * display state into one immutable value.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider

/**
 * Equality and copy cover all nine properties, so a change in zoom, selection or window size gives
 * an unequal instance.
 */
data class SpreadInteractor(
    val bookmarksGateway: BookmarksGateway?,
    val didStartFillingCrossword: (Page) -> Unit,
    val edition: LegacyEdition,
    val imageProvider: EditionsReaderImageProvider,
    val isSelected: Boolean,
    val onLinkClicked: (EditionsLink) -> Unit,
    val transition: LayoutTransition,
    val windowSize: IntSize,
    val zoom: Float,
)
