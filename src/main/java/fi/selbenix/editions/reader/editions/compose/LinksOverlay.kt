/*
 * Draws a full-size overlay for one page and writes its measured pixel size into a shared
 * LinksOverlayState. In debug mode it draws each page link's rectangle scaled from page units to
 * that pixel size. The state is created once per composition, so later calls with a different page
 * or callback keep the first ones.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.Page

/**
 * Tracks the overlay size and, when [debug] is set, draws a rect on the location
 * of each link in the page.
 */
@Composable
fun LinksOverlay(state: LinksOverlayState, debug: Boolean = false) {
    // The same fill modifier is used on the Box and the Canvas, so the debug rectangles cover the
    // whole measured area.
    val mod = Modifier.fillMaxSize()

    // The size is rewritten on every placement, and the Canvas reads it when drawing.
    Box(
        modifier = mod.onGloballyPositioned { coordinates ->
            state.size = coordinates.size
        },
        contentAlignment = Alignment.TopStart
    ) {
        if (debug) {
            Canvas(modifier = mod) {
                // For example, an overlay 1080 px wide over a page 540 units wide gives scaleX 2,
                // so a link at left 100 is drawn at x 200.
                val scaleX = state.size.width / state.page.size.width.toFloat()
                val scaleY = state.size.height / state.page.size.height.toFloat()
                // A page whose links are null draws nothing.
                state.page.links?.forEach { link ->
                    drawRect(
                        color = Color(0x88FF0000),
                        topLeft =
                            Offset(
                                x = link.rect.left * scaleX,
                                y = link.rect.top * scaleY,
                            ),
                        size =
                            Size(
                                width = link.rect.width() * scaleX,
                                height = link.rect.height() * scaleY,
                            )
                    )
                }
            }
        }
    }
}

@Composable
fun rememberLinksOverlayState(page: Page, onNavigateInternal: (EditionsLink) -> Unit) =
    remember {
        // Built only on first composition, because remember has no keys.
        LinksOverlayState(page = page, onNavigateInternal = onNavigateInternal);
    }
