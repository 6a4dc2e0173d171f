/*
 * Serves spreads to a lazy layout from EditionsReaderPagesState: item count, keys, content types
 * and the composable for each index. Each item reads its own attributes and the shared layout
 * info, builds a SpreadInteractor, and picks the composable that matches the spread model's
 * subtype. Keys are spread ids, and getIndex maps a key back to its position.
 * getItemsIndexesInRange returns the items whose layout rectangles meet a given region.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect

import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.analytics.AnalyticsCollector

class EditionsReaderPagesItemProvider(
    private val state: EditionsReaderPagesState,
    private val analyticsCollector: AnalyticsCollector,
    private val onLinkClicked: (link: EditionsLink) -> Unit,
    private val touchConnection: TouchConnection,
    private val edition: LegacyEdition,
    private val bookmarksGateway: BookmarksGateway?,
) : LazyLayoutItemProvider {
    /**
     * Read once when the provider is built, so later changes to numItems are not reflected here.
     */
    override val itemCount: Int = state.numItems

    @Composable
    override fun Item(index: Int, key: Any) {
        // Attributes and spreads are read with the same index, so both lists must stay aligned.
        val attributes = state.layoutInfo.value.attributes[index]
        val size = attributes.zoom
        val transition = state.layoutInfo.value.transition
        val swiperSize = state.layoutInfo.value.swiperSize
        val item = state.spreads[index]

        // The run block lets imageProvider and currentPosition resolve against the state.
        val interactor = state.run {
            SpreadInteractor(
                bookmarksGateway = bookmarksGateway,
                didStartFillingCrossword = analyticsCollector.didStartFillingCrossword,
                edition = edition,
                imageProvider = imageProvider,
                isSelected = item.contentIds.contains(currentPosition.modelItemId),
                onLinkClicked = onLinkClicked,
                transition = transition,
                windowSize = swiperSize,
                zoom = size,
            )
        }

        when (item) {
            is EditionsSpreadModel.Ad -> AdSpread(
                spreadModel = item,
                swiperSize = swiperSize,
                touchConnection = touchConnection,
                transition = transition
            )

            is EditionsSpreadModel.Back -> BackSpread(
                back = item,
                attributes = attributes,
                interactor = interactor
            )

            is EditionsSpreadModel.Cover -> CoverSpread(
                cover = item,
                attributes = attributes,
                interactor = interactor
            )

            is EditionsSpreadModel.Spread -> SpreadItem(
                spread = item,
                attributes = attributes,
                interactor = interactor
            )
        }
    }

    /**
     * Items of the same spread subtype share a content type, so the lazy layout can reuse their
     * compositions.
     */
    override fun getContentType(index: Int): Any? =
        state.spreads[index].javaClass

    /**
     * Linear search that returns -1 when no spread has this id.
     */
    override fun getIndex(key: Any): Int =
        state.spreads.indexOfFirst { it.id == key }

    /**
     * Indexes come back in ascending order, and the list is empty when no rectangle intersects the
     * region.
     */
    fun getItemsIndexesInRange(rect: Rect): List<Int> {
        val indexes = mutableListOf<Int>()
        state.layoutInfo.value.attributes.forEachIndexed { index, spreadAttributes ->
            if (spreadAttributes.rect.intersects(rect)) {
                indexes += index
            }
        }
        return indexes
    }

    override fun getKey(index: Int): Any =
        state.spreads[index].id
}
