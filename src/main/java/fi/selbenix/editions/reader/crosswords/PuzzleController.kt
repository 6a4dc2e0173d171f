/*
 * Connects one crossword model to its PuzzleView. The view reports taps, typed characters and
 * navigation to this controller, which replaces its PuzzleViewModel with a derived one and pushes
 * it back through update. Typed characters are saved through PuzzleStore and move focus to the
 * next neighbouring box in the current orientation. Saved fill state is requested on construction
 * and arrives later through the store's callback. The listener is held weakly, so the controller
 * does not keep it alive.
 */
package fi.selbenix.editions.reader.crosswords

import android.content.Context

import androidx.compose.ui.unit.IntSize

import java.lang.ref.WeakReference

class PuzzleController(
    context: Context,
    val model: CrosswordsModel,
    var scale: Float,
    private val store: PuzzleStore,
    isSnapshotRendered: Boolean = true
) : PuzzleViewListener {

    var viewModel: PuzzleViewModel = PuzzleViewModel(model, scale)

    private val puzzleView: PuzzleView = PuzzleView(context, viewModel, isSnapshotRendered)

    private val puzzleViewHighlightCoordinator = PuzzleViewHighlightCoordinator(
        puzzleView,
        context
    )

    private var listener: WeakReference<PuzzleControllerListener>? = null

    init {
        puzzleView.setListener(this)
        loadState()
    }

    /* View Methods */

    fun getView(): PuzzleView {
        return puzzleView
    }

    fun setListener(listener: PuzzleControllerListener?) {
        this.listener = if (listener != null) WeakReference(
            listener
        ) else null
    }

    fun didAppear() {
        puzzleViewHighlightCoordinator.opportunityToHighlight()
    }

    /* Delegates */

    override fun charChanged(boxId: String, char: String) {
        // Blank input is still saved, but focus stays on the same box.
        val hasChar = char.isNotBlank()
        viewModel = viewModel.modelWithCharChange(boxId, char)
        saveState()
        if (hasChar) {
            goNextFrom(boxId)
        }
        puzzleView.update(viewModel)
    }

    override fun boxTapped(boxId: String) {
        viewModel = viewModel.modelWithBoxTapped(boxId)
        puzzleView.update(viewModel)
        // Only taps notify the listener; focus moves caused by typing do not.
        listener?.get()?.onFocusReceived(this)
    }

    override fun clearFocus() {
        viewModel = viewModel.modelWithNoFocus()
        puzzleView.update(viewModel)
    }

    override fun goBack() {
        viewModel.getActiveBoxView()?.let {
            goPreviousFrom(it.id)
        }
    }

    override fun switchOrientation() {
        // Reuses the tap path on the active box; with no active box nothing happens.
        viewModel.getActiveBoxView()?.let {
            viewModel = viewModel.modelWithBoxTapped(it.id)
            puzzleView.update(viewModel)
        }
    }

    /* Movers */

    private fun goNextFrom(fromId: String) {
        // An unknown id, or a box with no neighbour in the current orientation, leaves focus
        // unchanged.
        viewModel.getBoxViewModels()[fromId]?.let { boxViewModel ->
            val boxModel = model.boxes[boxViewModel.idx]
            boxModel.nextNeighbor(viewModel.getOrientation())?.let { neighborIdx ->
                val neieghborId = model.boxes[neighborIdx].id
                viewModel = viewModel.modelWithBoxActivated(neieghborId)
                puzzleView.update(viewModel)
            }
        }
    }

    private fun goPreviousFrom(fromId: String) {
        viewModel.getBoxViewModels()[fromId]?.let { boxViewModel ->
            val boxModel = this.model.boxes[boxViewModel.idx]
            boxModel.prevNeighbor(viewModel.getOrientation())?.let { neighborIdx ->
                val neighborId = model.boxes[neighborIdx].id
                viewModel = viewModel.modelWithBoxActivated(neighborId)
                puzzleView.update(viewModel)
            }
        }
    }

    fun layoutView() {
        puzzleView.layout(
            viewModel.getRect().left,
            viewModel.getRect().top,
            viewModel.getRect().right,
            viewModel.getRect().bottom
        )
    }

    /**
     * The new scale is the ratio of the two widths.
     */
    fun layoutView(size: IntSize, referenceSize: IntSize) {
        val width = size.width.toFloat()
        val referenceWidth = referenceSize.width.toFloat()

        // For example, 540 px against a 1080 px reference gives scale 0.5; a zero reference width
        // gives an infinite or NaN scale.
        scale = width / referenceWidth
        viewModel.updateScale(scale)
        puzzleView.update(viewModel)

        // Dividing and then multiplying by scale cancels out apart from float rounding, so the
        // rect is used as updateScale left it.
        puzzleView.layout(
            (viewModel.getRect().left / scale * scale).toInt(),
            (viewModel.getRect().top / scale * scale).toInt(),
            (viewModel.getRect().right / scale * scale).toInt(),
            (viewModel.getRect().bottom / scale * scale).toInt()
        )
    }

    /* State */

    private fun loadState() {
        store.loadState(viewModel) { viewModel ->
            this.viewModel = viewModel
            puzzleView.update(viewModel)
        }
    }

    private fun saveState() {
        // Existence is checked before the write, so only the first save of a puzzle notifies the
        // listener and the highlight coordinator.
        store.exists { hasPreviouslyEditPuzzle ->
            if (!hasPreviouslyEditPuzzle) {
                listener?.get()?.userDidEnterFirstCharacter(this)
                puzzleViewHighlightCoordinator.userHasInteractedWithPuzzles()
            }
            store.saveState(viewModel)
        }
    }

    /**
     * Only onFocusReceived must be implemented, so a lambda can serve as the listener.
     */
    fun interface PuzzleControllerListener {
        fun onFocusReceived(controller: PuzzleController?)

        fun userDidEnterFirstCharacter(callbacks: PuzzleController?) {
            // intentionally left empty
        }
    }
}
