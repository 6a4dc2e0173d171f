/*
 * Shows one page of an edition as a Compose item. It draws only the part of the page bitmap that
 * is on screen, and adds puzzle and link overlays with tap handling while no layout transition is
 * running. PageItem remembers a PageItemImageState and writes the item's root position and size
 * into it from layout callbacks. It also passes the canvas size and scale to that state whenever
 * the canvas resizes. drawPage reads the same state on each draw, crops the page to the visible
 * area and copies the matching pixels from either one bitmap or a grid of tiles. If no bitmap is
 * available it falls back to a dark gray fill.
 */
package fi.selbenix.editions.reader.editions.compose

import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import fi.selbenix.editions.reader.editions.rendering.PageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Lays out one page: a full-size canvas for the image and, outside transitions, the crossword
 * overlay, the links overlay and a tap detector that forwards each tap to both.
 */
@Composable
internal fun PageItem(
    modifier: Modifier = Modifier,
    provider: EditionsReaderImageProvider,
    page: Page,
    scale: Float,
    viewportSize: IntSize,
    onPuzzleSelected: () -> Unit,
    onLinkClick: (EditionsLink) -> Unit,
    transition: LayoutTransition,
) {
    val scope = rememberCoroutineScope()

    val resources = LocalResources.current
    // The screen density in dpi is handed to the image state when it is created, together with the
    // page and provider.
    val densityDpi = resources.displayMetrics.densityDpi

    // The state object is created once per composition of this item and is then changed in place
    // by the layout callbacks below.
    val pageItemImageState = rememberPageItemImageState(page, provider, densityDpi, scope)
    // The Canvas draw block reads this counter, so each increment makes Compose run drawPage again
    // with the latest position and size.
    var invalidationIndicator by remember { mutableIntStateOf(0) }

    val clampInsets = WindowInsets.safeDrawing
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // Rect is used here only as four inset widths in pixels, not as a rectangle on screen.
    val insetRect = Rect(
        clampInsets.getLeft(density, layoutDirection).toFloat(),
        clampInsets.getTop(density).toFloat(),
        clampInsets.getRight(density, layoutDirection).toFloat(),
        clampInsets.getBottom(density).toFloat(),
    )
    // Any transition state other than Pages counts as in progress; the canvas then draws the
    // thumbnail and the interactive overlays are not composed.
    val isTransitionInProgress = transition.state != LayoutTransition.State.Pages

    Box(
        modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                pageItemImageState.value.position = coordinates.localToRoot(Offset.Zero)
                // position is in root coordinates, which drawPage compares against the viewport
                // size to work out the visible part of the page.
                pageItemImageState.value.drawSize = coordinates.size
                // The counter is bumped on every global positioning, including scrolls that move
                // the page without resizing it, so the visible slice is redrawn.
                invalidationIndicator++
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The canvas is clipped to its bounds, so slices drawn at page-local coordinates cannot
        // spill onto neighbouring items.
        Canvas(
            Modifier
                .fillMaxSize()
                .clipToBounds()
                .onSizeChanged { size ->
                    pageItemImageState.value.setNewSize(size, scale, !isTransitionInProgress)
                },
        ) {
            // invalidationIndicator is passed only so that this block reads it and is invalidated
            // when it changes.
            drawPage(this, pageItemImageState.value, invalidationIndicator, viewportSize, insetRect, preferThumbnail = isTransitionInProgress)
        }

        if (!isTransitionInProgress) {
            // The puzzle manager may be null, and the crossword overlay is then skipped, while tap
            // handling uses a safe call.
            val puzzleManager = rememberPuzzleManager(page, onPuzzleSelected)
            if (puzzleManager != null) {
                CrosswordsOverlay(viewportSize, puzzleManager)
            }

            val linksOverlayState = rememberLinksOverlayState(page, onLinkClick)
            LinksOverlay(linksOverlayState)

            // Each tap goes first to the puzzle manager and then to the links overlay, with the
            // same offset.
            TapDetection { offset ->
                puzzleManager?.handleTap(offset)
                linksOverlayState.handleTap(offset)
            }
        }
    }
}

/**
 * Draws the visible part of the page straight onto the native canvas. It maps the on-screen
 * rectangle to bitmap pixels, or to the pixels of each tile. updateTrigger is only there to make
 * the caller read the counter state.
 */
internal fun drawPage(
    scope: DrawScope,
    imageState: PageItemImageState,
    @Suppress("UNUSED_PARAMETER") updateTrigger: Int,
    viewportSize: IntSize,
    insets: Rect,
    preferThumbnail: Boolean = false,
    debug: Boolean = false,
) {
    val canvas = scope.drawContext.canvas.nativeCanvas
    // The paint is shared through the image state, so color, style and text size set here carry
    // over to later draws.
    val paint = imageState.paintContext.paint
    val position = imageState.position
    val right = position.x + imageState.drawSize.width
    val bottom = position.y + imageState.drawSize.height

    // Visible part of the page, translated into page-local coordinates
    val scaledLeft = max(position.x, 0f)
    // The visible area is the page box clamped to start at the root origin and to end at the
    // viewport size widened by the insets on both sides.
    val scaledTop = max(position.y, 0f)
    val scaledRight = min(right, viewportSize.width + insets.left + insets.right)
    val scaledBottom = min(bottom, viewportSize.height + insets.top + insets.bottom)
    // Example: a 1500 wide page at x=-200 in a 1080 wide viewport with zero insets clamps to
    // 0..1080. Shifting by +200 gives page-local 200..1280.
    val originOffset = Offset(-position.x, -position.y)
    val viewport = Rect(scaledLeft, scaledTop, scaledRight, scaledBottom).translate(originOffset)

    // The Elvis operator binds to the else branch only. While a thumbnail is preferred, a missing
    // thumbnail leads to the gray fill even if the full bitmap exists.
    val bitmap = if (preferThumbnail) imageState.thumbnail else imageState.bitmap ?: imageState.thumbnail
    if (bitmap != null) {
        // Nothing is drawn when the page is wholly off screen, for example when its right edge is
        // left of x=0.
        if (!viewport.isEmpty) {
            val destinationRect = RectF(viewport.left, viewport.top, viewport.right, viewport.bottom)
            when (bitmap) {
                is PageBitmap.Image -> {
                    // The source rectangle scales page-local draw coordinates to bitmap pixels.
                    // With drawSize width 1000 and bitmap width 2000, viewport.left 250 becomes
                    // pixel 500.
                    val leftPixel = (viewport.left * bitmap.bitmap.width / imageState.drawSize.width).roundToInt()
                    val topPixel = (viewport.top * bitmap.bitmap.height / imageState.drawSize.height).roundToInt()
                    val rightPixel = (viewport.right * bitmap.bitmap.width / imageState.drawSize.width).roundToInt()
                    val bottomPixel = (viewport.bottom * bitmap.bitmap.height / imageState.drawSize.height).roundToInt()
                    val sourceRect = android.graphics.Rect(leftPixel, topPixel, rightPixel, bottomPixel)

                    canvas.drawBitmap(bitmap.bitmap, sourceRect, destinationRect, paint)

                    if (debug) {
                        paint.textSize = 40f
                        canvas.drawText(
                            "${sourceRect} - ${sourceRect.width()}x${sourceRect.height()}",
                            viewport.left + 20f,
                            viewport.top + 20f + paint.textSize,
                            paint,
                        )
                        canvas.drawText(
                            "${destinationRect} - ${destinationRect.width()}x${destinationRect.height()}",
                            viewport.left + 20f,
                            viewport.top + 20f + paint.textSize * 2 + 10,
                            paint,
                        )
                    }
                }
                is PageBitmap.TiledImage -> {
                    // The tiles form a grid of divider by divider. Bitmaps are indexed row by row,
                    // so with divider 3, index 5 is column 2 of row 1.
                    val tiledBitmap = bitmap.tiledBitmap
                    val bitmaps = tiledBitmap.bitmaps
                    val width = tiledBitmap.width
                    val height = tiledBitmap.height
                    val divider = tiledBitmap.divider
                    // Integer division drops the remainder, which the last column and row absorb.
                    // With width 1001 and divider 2, the columns span 0..500 and 500..1001.
                    val chunkWidth = width / divider
                    val chunkHeight = height / divider

                    // cropRect is the visible area in full-image pixels, using the tiled image's
                    // total width and height, not those of any single tile.
                    val leftPixel = (viewport.left * width / imageState.drawSize.width).roundToInt()
                    val topPixel = (viewport.top * height / imageState.drawSize.height).roundToInt()
                    val rightPixel = (viewport.right * width / imageState.drawSize.width).roundToInt()
                    val bottomPixel = (viewport.bottom * height / imageState.drawSize.height).roundToInt()
                    val cropRect = android.graphics.Rect(leftPixel, topPixel, rightPixel, bottomPixel)

                    var drawnCount = 0
                    for (index in bitmaps.indices) {
                        val col = index % divider
                        val row = index / divider

                        val chunkCoordinates = android.graphics.Rect(
                            col * chunkWidth,
                            row * chunkHeight,
                            if (col == divider - 1) width else (col * chunkWidth) + chunkWidth,
                            if (row == divider - 1) height else (row * chunkHeight) + chunkHeight
                        )
                        val currentBitmap = bitmaps[index]

                        // The overlap of this tile with the crop area is still in full-image
                        // pixels, and an empty result means the tile is not visible.
                        val overlapping = android.graphics.Rect(
                            max(chunkCoordinates.left, cropRect.left),
                            max(chunkCoordinates.top, cropRect.top),
                            min(chunkCoordinates.right, cropRect.right),
                            min(chunkCoordinates.bottom, cropRect.bottom)
                        )

                        // Skipping tiles outside the visible area means only the visible tiles are
                        // drawn; drawnCount counts them for the debug text.
                        if (overlapping.isEmpty) continue
                        drawnCount++

                        val targetRect = RectF(
                            (overlapping.left * imageState.drawSize.width / width).toFloat(),
                            (overlapping.top * imageState.drawSize.height / height).toFloat(),
                            (overlapping.right * imageState.drawSize.width / width).toFloat(),
                            (overlapping.bottom * imageState.drawSize.height / height).toFloat()
                        )

                        // The source rectangle is the overlap shifted by the tile's own origin,
                        // because each tile bitmap starts at its own pixel 0,0.
                        val sourceRect = android.graphics.Rect(
                            overlapping.left - chunkCoordinates.left,
                            overlapping.top - chunkCoordinates.top,
                            overlapping.right - chunkCoordinates.left,
                            overlapping.bottom - chunkCoordinates.top
                        )

                        canvas.drawBitmap(currentBitmap, sourceRect, targetRect, paint)
                        if (debug) {
                            paint.color = Color.RED
                            paint.strokeWidth = 2f
                            paint.style = Paint.Style.STROKE
                            canvas.drawRect(targetRect, paint)
                        }
                    }

                    if (debug) {
                        paint.textSize = 40f
                        paint.style = Paint.Style.FILL
                        canvas.drawText(
                            "Tiles: $drawnCount of ${bitmaps.size}",
                            viewport.left + 20f,
                            viewport.top + 20f + paint.textSize,
                            paint,
                        )
                        Log.debug("Drawing tiles: $drawnCount of ${bitmaps.size}")
                    }
                }
            }
        }
    } else {
        // With no bitmap at all, the visible area is filled dark gray, which also leaves the
        // shared paint set to that color.
        paint.color = Color.DKGRAY
        canvas.drawRect(viewport.left, viewport.top, viewport.right, viewport.bottom, paint)
    }

    // In debug mode a cyan frame is drawn 20 pixels inside the visible area, further reduced by
    // the insets.
    if (debug) {
        paint.strokeWidth = 4f
        paint.style = Paint.Style.STROKE
        paint.color = Color.CYAN
        canvas.drawRect(
            viewport.left + 20f + insets.left,
            viewport.top + 20f + insets.top,
            viewport.right - 20f - insets.right,
            viewport.bottom - 20f - insets.bottom,
            paint,
        )
    }
}

/**
 * The state is remembered without keys, so later calls with a different page, provider, density or
 * scope keep returning the first instance.
 */
@Composable
internal fun rememberPageItemImageState(
    page: Page,
    provider: EditionsReaderImageProvider,
    densityDpi: Int,
    scope: CoroutineScope,
) = remember {
    // Callers always go through value; the object stored in the MutableState is changed in place
    // rather than replaced.
    mutableStateOf(PageItemImageState(page, provider, densityDpi, scope))
}
