package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel
import fi.selbenix.editions.reader.crosswords.PuzzleController
import fi.selbenix.editions.reader.crosswords.PuzzleStore
import fi.selbenix.editions.reader.crosswords.PuzzlesViewContainer
import fi.selbenix.editions.reader.editions.Page
import java.io.File

/**
 * Keeps the puzzles of one page: a PuzzleController per crossword or sudoku of the page's
 * crosswords model, their views inside the page's PuzzlesViewContainer, and each puzzle's fill
 * state in a file under [baseAddress]. Puzzle coordinates are in the page's own size, so layouts
 * scale by the ratio of the shown width to that size.
 */
class ComposePuzzleManager(
    private val hostPage: Page,
    private val model: CrosswordsPageModel,
    private val baseAddress: String,
    private val keyboardController: SoftwareKeyboardController?,
    private val onPuzzleSelected: () -> Unit,
) : PuzzleController.PuzzleControllerListener {

    private val controllers = mutableListOf<PuzzleController>()
    private var containerView: PuzzlesViewContainer? = null
    private var layoutSize: IntSize? = null

    /**
     * Builds the controllers once, on the first container, and adds their views to it.
     */
    fun setContainerView(context: Context, containerView: PuzzlesViewContainer) {
        this.containerView = containerView
        if (controllers.isEmpty()) {
            model.crosswords.forEach { crossword ->
                val store = PuzzleStore(
                    File(baseAddress, "puzzle-${hostPage.id}-${crossword.id}.state").absolutePath,
                    ExecutorPool.INSTANCE.fsExecutor,
                    UiThreadExecutor.INSTANCE,
                )
                val controller = PuzzleController(context, crossword, 1f, store)
                controller.setListener(this)
                controllers += controller
            }
        }
        controllers.forEach { controller ->
            val view = controller.getView()
            (view.parent as? android.view.ViewGroup)?.removeView(view)
            containerView.addView(view)
        }
        layoutSize?.let { updatePuzzlesLayouts(it) }
    }

    fun updatePuzzlesLayouts(size: IntSize) {
        layoutSize = size
        if (size.width == 0 || hostPage.size.width == 0) {
            return
        }
        controllers.forEach { it.layoutView(size, hostPage.size) }
    }

    /**
     * The tap is in the overlay's own coordinates, the space the puzzle views are laid out in.
     */
    fun handleTap(offset: Offset) {
        val view = controllers.map { it.getView() }.firstOrNull { it.containsPoint(offset) }
        if (view == null) {
            clearFocus()
        } else {
            view.handleTap(offset)
        }
    }

    fun clearFocus() {
        controllers.forEach { it.clearFocus() }
        keyboardController?.hide()
    }

    fun invalidate() {
        controllers.forEach { it.getView().invalidate() }
        containerView?.invalidate()
    }

    fun puzzlesDidAppear() {
        controllers.forEach { it.didAppear() }
    }

    /**
     * Only one puzzle of the page holds focus at a time.
     */
    override fun onFocusReceived(controller: PuzzleController?) {
        controllers.filter { it !== controller }.forEach { it.clearFocus() }
    }

    override fun userDidEnterFirstCharacter(callbacks: PuzzleController?) {
        onPuzzleSelected()
    }
}
