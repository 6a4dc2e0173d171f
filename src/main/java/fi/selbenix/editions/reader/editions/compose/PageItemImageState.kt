/*
 * Keeps the rendering state of one zoomable page: the target render size, a thumbnail and a full
 * bitmap exposed as Compose state, and the draw position and paint context. setNewSize picks from
 * the zoom level whether to update the size and launch an asynchronous render on the given scope.
 * requestImage then renders the thumbnail once and, when full rendering is on, a tiled image at
 * the current size on the CPU pool. The useFullRender flag is compared on each setNewSize call to
 * detect render mode changes.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import fi.selbenix.editions.reader.editions.rendering.PageBitmap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PageItemImageState(
    val page: Page,
    private val imageProvider: EditionsReaderImageProvider,
    private val densityDpi: Int,
    private val scope: CoroutineScope,
) {
    var size: IntSize = IntSize.Zero
        private set
    /**
     * bitmap and thumbnail are snapshot state, so composables that read them recompose when a
     * render finishes.
     */
    var bitmap: PageBitmap? by mutableStateOf(null)
    var thumbnail: PageBitmap? by mutableStateOf(null)
    /**
     * Plain field, not state; it is set around the thumbnail request so setNewSize can skip
     * launching a non-full render while a thumbnail is in progress.
     */
    var thumbnailIsRendering = false
    var position: Offset = Offset.Zero
    var drawSize: IntSize = IntSize.Zero
    val paintContext = PageItemImagePaintContext()

    private suspend fun requestImage(useFullRender: Boolean) {
        withContext(CoroutineContexts.cpuPool) {
            // Requested only while thumbnail is null; a null result leaves it null, so the next
            // request tries again.
            if (thumbnail == null) {
                thumbnailIsRendering = true
                thumbnail = imageProvider.requestThumbnail(page)?.let { PageBitmap.Image(it) }
                thumbnailIsRendering = false
            }
            if (useFullRender) {
                // size is read when the coroutine runs, not when it is launched, so a setNewSize
                // call in between changes the rendered size.
                bitmap = imageProvider.requestTiledImage(
                    page,
                    fi.selbenix.common.IntSize(size.width, size.height),
                )
            }
        }
    }

    fun setNewSize(
        newSize: IntSize,
        targetZoom: Float,
        useFullRender: Boolean,
    ) {
        // Avoid rendering the same multiple times
        if (size != IntSize.Zero && size == newSize && this.useFullRender == useFullRender) {
            return
        }
        // Computed before the field is overwritten, because the zoom above 1 branch still needs
        // it.
        val renderModeChanged = this.useFullRender != useFullRender
        this.useFullRender = useFullRender
        when {
            // Size stays unchanged below 1, so the existing images are only scaled when drawn.
            targetZoom < 1.0f -> {
                // we are working in scale region, no need to redraw
            }

            targetZoom == 1.0f -> {
                size = newSize
                // we are here zooming from min, lets render thumbnail first and after that bitmap
                if (!useFullRender && thumbnailIsRendering) return
                scope.launch { requestImage(useFullRender) }
            }

            targetZoom > 1.0f -> {
                val originalSize = page.originalSize
                val expectedSize = if (originalSize == IntSize.Zero) {
                    page.size
                } else {
                    // Scale the original size by densityDpi / 72
                    val width = (originalSize.width * densityDpi / 72f).toInt()
                    val height = (originalSize.height * densityDpi / 72f).toInt()
                    IntSize(width, height)
                }
                // Rerender only when the expected size or the render mode changes, so repeated
                // zoom steps above 1 start no new request.
                if (size != expectedSize || renderModeChanged) {
                    this.size = expectedSize
                    scope.launch { requestImage(useFullRender) }
                }
            }
        }
    }

    /**
     * Starts true, so the first setNewSize call with false counts as a render mode change.
     */
    var useFullRender = true
}
