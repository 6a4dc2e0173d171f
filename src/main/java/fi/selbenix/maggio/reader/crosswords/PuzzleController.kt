/*
 * Connects one crossword model to its on-screen grid. On creation it builds a PuzzleViewModel and
 * a PuzzleView, registers itself as the view's listener and asks the store for saved letters. Each
 * tap, character, back or orientation event from the view replaces `viewModel` with the result of
 * a `modelWith...` call and pushes that result back through `view.update`. Character changes are
 * saved through `PuzzleStore`. When the first save finds no file yet, it notifies the outer
 * listener and the highlight coordinator.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import java.lang.ref.WeakReference

class PuzzleController(
    context: Context,
    val model: CrosswordsModel,
    val scale: Float,
    private val store: PuzzleStore
) : PuzzleViewListener {
    var viewModel: PuzzleViewModel
    val view: PuzzleView
    /**
     * Held weakly, so the controller does not keep its listener reachable; callbacks are skipped
     * once the reference is cleared.
     */
    private var listener: WeakReference<PuzzleControllerListener>? = null
    private val puzzleViewHighlightCoordinator: PuzzleViewHighlightCoordinator

    init {
        viewModel = PuzzleViewModel(model, scale)
        view = PuzzleView(context, viewModel)
        puzzleViewHighlightCoordinator = PuzzleViewHighlightCoordinator(view, context)
        view.setListener(this)
        // Must run last: the load callback calls `view.update`, so the view and its listener have
        // to exist first.
        loadState()
    }

    private fun goNextFrom(boxId: String) {
        // find the box checked in viewModel
        viewModel.boxViewModels[boxId]?.also { boxViewModel ->
            // from that, find its neighbor
            val neighborIdx = model.boxes[boxViewModel.idx].nextNeighbor(viewModel.orientation)
            neighborIdx?.let {
                // found a neighbor, set it to active
                val newActiveBoxViewId = model.boxes[it].id
                viewModel = viewModel.modelWithBoxActivated(newActiveBoxViewId)
                view.update(viewModel)
            }
        }
    }

    private fun goPreviousFrom(boxId: String) {
        // find the box checked in viewModel
        viewModel.boxViewModels[boxId]?.also { boxViewModel ->
            // from that, find its neighbor
            val neighborIdx = model.boxes[boxViewModel.idx].prevNeighbor(viewModel.orientation)
            neighborIdx?.let {
                // found a neighbor, set it to active
                val newActiveBoxViewId = model.boxes[it].id
                viewModel = viewModel.modelWithBoxActivated(newActiveBoxViewId)
                view.update(viewModel)
            }
        }
    }

    private fun loadState() {
        val initialViewModel = viewModel
        store.loadState(initialViewModel) {
            // The identity check drops loaded letters if a tap or keystroke replaced `viewModel`
            // while the load was running, so user input is never overwritten by the stored state.
            if (this.viewModel === initialViewModel) {
                this.viewModel = it
                view.update(viewModel)
            }
        }
    }

    private fun saveState() {
        // If the file doesn't exist, this is the first change
        store.exists {
            if (!it) {
                listener?.get()?.userDidEnterFirstCharacter(this)
                puzzleViewHighlightCoordinator.userHasInteractedWithPuzzles()
            }
            store.saveState(viewModel)
        }
    }

    override fun boxTapped(boxId: String) {
        viewModel = viewModel.modelWithBoxTapped(boxId)
        view.update(viewModel)
        listener?.get()?.onFocusReceived(this)
    }

    override fun charChanged(boxId: String, char: String) {
        // A blank or empty string counts as a deletion, so the active box stays put instead of
        // advancing.
        val charEntered = char.isNotBlank() && char.isNotEmpty()
        viewModel = viewModel.modelWithCharChange(boxId, char)
        saveState()

        if (charEntered) {
            goNextFrom(boxId)
        }

        // `goNextFrom` only redraws when it finds a neighbour, so this update covers deletions and
        // the last box of a word.
        view.update(viewModel)
    }

    fun clearFocus() {
        viewModel.modelWithNoFocus().let {
            viewModel = it
            view.update(viewModel)
        }
    }

    fun didAppear() {
        puzzleViewHighlightCoordinator.opportunityToHighlight()
    }

    override fun goBack() {
        val activeBoxView = viewModel.activeBoxView
        if (activeBoxView != null) {
            goPreviousFrom(activeBoxView.id)
        }
    }

    fun layoutView() {
        view.layout(
            viewModel.rect.left,
            viewModel.rect.top,
            viewModel.rect.right,
            viewModel.rect.bottom
        )
    }

    fun setListener(listener: PuzzleControllerListener?) {
        this.listener = listener?.let {
            WeakReference(it)
        }
    }

    /**
     * Re-taps the active box through `modelWithBoxTapped`, the same path a user tap takes; it does
     * nothing when no box is active.
     */
    override fun switchOrientation() {
        val activeBoxView = viewModel.activeBoxView
        if (activeBoxView != null) {
            viewModel = viewModel.modelWithBoxTapped(activeBoxView.id)
            view.update(viewModel)
        }
    }

    interface PuzzleControllerListener {
        fun onFocusReceived(controller: PuzzleController)

        fun userDidEnterFirstCharacter(controller: PuzzleController)
    }
}
