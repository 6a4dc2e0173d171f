/*
 * Saves an EditionsReaderPagesState into a Bundle holding only the current Position and a
 * grid-mode flag, then rebuilds a full state from that Bundle. Restoring rebuilds the layout from
 * the model, window size and toolbar height held by this saver. The fling behavior, coroutine
 * scope and image provider are also taken from the saver, so none of them are saved in the Bundle.
 */
package fi.selbenix.editions.reader.editions.compose

import android.os.Build
import android.os.Bundle
import android.os.Parcelable

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.ui.unit.IntSize

import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider

import kotlinx.coroutines.CoroutineScope

class EditionsReaderPagesStateSaver(
    private val model: EditionsReaderModel,
    private val toolbarHeight: Float,
    private val windowSize: IntSize,
    private val flingBehavior: LazyLayoutBehavior,
    private val coroutineScope: CoroutineScope,
    private val imageProvider: EditionsReaderImageProvider,
) : Saver<EditionsReaderPagesState, Bundle> {

    override fun SaverScope.save(value: EditionsReaderPagesState): Bundle {
        val bundle = Bundle().apply {
            putParcelable("currentItem", value.currentPosition)
        }
        bundle.putBoolean("restoreGrid", value.mode == LayoutTransition.State.Grid)
        return bundle
    }

    override fun restore(value: Bundle): EditionsReaderPagesState {
        // On API 33 and later the typed getParcelable is used. Older versions use the untyped call
        // with a safe cast, so a value of another type becomes null.
        var currentPosition = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            value.getParcelable("currentItem", Position::class.java)
        } else {
            value.getParcelable<Parcelable>("currentItem") as? Position
        }
        // A missing or unreadable position falls back to the first spread. first() throws if
        // model.spreads is empty.
        if (currentPosition == null) {
            currentPosition = Position(model.spreads.first().id)
        }
        val restoreGrid = value.getBoolean("restoreGrid", false)

        var layoutInfo = LayoutInfo(
            swiperSize = windowSize,
            toolbarHeight = toolbarHeight,
            model = model,
        )

        // Grid mode is reapplied by turning the default layout into a grid layout built from the
        // restored position.
        if (restoreGrid) {
            layoutInfo = layoutInfo.layoutInfoGrid(currentPosition)
        }

        return EditionsReaderPagesState(
            initialPosition = currentPosition,
            beginLayoutInfo = layoutInfo,
            behavior = flingBehavior,
            scope = coroutineScope,
            imageProvider = imageProvider,
        )
    }
}
