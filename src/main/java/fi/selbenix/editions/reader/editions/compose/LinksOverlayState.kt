package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.Page

/**
 * The links of one page and the size the page is shown at. Link rects are in the page's own
 * coordinates (page.size), so taps in overlay pixels are scaled back before hit-testing.
 */
class LinksOverlayState(
    val page: Page,
    private val onNavigateInternal: (EditionsLink) -> Unit,
) {
    var size: IntSize = IntSize.Zero

    /**
     * Returns whether a link was hit; the first link whose rect holds the point is opened.
     */
    fun handleTap(offset: Offset): Boolean {
        val links = page.links ?: return false
        if (size.width == 0 || size.height == 0 || page.size.width == 0 || page.size.height == 0) {
            return false
        }
        val x = offset.x * page.size.width / size.width
        val y = offset.y * page.size.height / size.height
        val link = links.firstOrNull { it.rect.contains(x, y) } ?: return false
        onNavigateInternal(link)
        return true
    }
}
