/*
 * Tracks edit mode and the editions chosen for deletion, and publishes the selection on a shared
 * flow after each change. The toggle methods change the backing set, then launch an emission in
 * the given scope. Entering or leaving edit mode, or receiving an empty edition list, clears the
 * selection first. Deletion copies the selection, deletes each edition through the deleter in a
 * launched coroutine, drops it from the selection and then emits what remains.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsDeleter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * A class that acts as a single source-of-truth for deletion events.
 */
class DeletionCoordinator(private val editionsDeleter: EditionsDeleter, private val scope: CoroutineScope) {
    /** Keeps track of the current edit mode. */
    var isInEditMode: Boolean = false
        private set

    /**
     * Editions selected to be deleted.
     *
     * WARNING: be careful accessing this property,
     * contents may be leaked in form of mutable set.
     */
    private val mutableSelectedEditions: MutableSet<Edition> = mutableSetOf()
    val selectedEditions: Set<Edition> get() = mutableSelectedEditions

    /**
     * Notifies the state of the currently selected editions.
     */
    private val selectedEditionsMutableFlow = MutableSharedFlow<Set<Edition>>(replay = 0)
    /**
     * With replay 0, a collector receives only emissions made after it subscribes, not the current
     * selection.
     */
    val selectedEditionsFlow: SharedFlow<Set<Edition>> = selectedEditionsMutableFlow.asSharedFlow()

    var allEditions: List<Edition> = emptyList()
        set(value) {
            field = value

            // An empty list leaves nothing to select, so edit mode ends and the selection is
            // cleared and emitted.
            if (value.isEmpty()) {
                this.isInEditMode = false
                mutableSelectedEditions.clear()
                scope.launch {
                    selectedEditionsMutableFlow.emit(this@DeletionCoordinator.selectedEditions)
                }
            }
        }

    /**
     * Switching mode in either direction starts from an empty selection.
     */
    private fun setIsInEditMode(isInEditMode: Boolean) {
        this.isInEditMode = isInEditMode
        this.mutableSelectedEditions.clear()
        scope.launch {
            selectedEditionsMutableFlow.emit(this@DeletionCoordinator.selectedEditions)
        }
    }

    fun deleteSelectedEditions() {
        // The copy is iterated because the loop removes items from the backing set, which would
        // break iteration over that set itself.
        val editionsToDelete = selectedEditions.toSet()
        launchWithOuterScope(scope) {
            editionsToDelete.forEach {
                editionsDeleter.deleteEdition(it)
                mutableSelectedEditions.remove(it)
            }
            selectedEditionsMutableFlow.emit(selectedEditions)
        }
    }

    fun disableEditMode() {
        setIsInEditMode(false)
    }

    fun enableEditMode() {
        setIsInEditMode(true)
    }

    fun toggleEditionSelection(edition: Edition) {
        if (edition in mutableSelectedEditions) {
            mutableSelectedEditions.remove(edition)
        } else {
            mutableSelectedEditions.add(edition)
        }
        launchWithOuterScope(scope) {
            selectedEditionsMutableFlow.emit(selectedEditions)
        }
    }

    fun toggleSelectAllEditions() {
        // Either select all or deselect them.
        if (mutableSelectedEditions.isEmpty()) {
            mutableSelectedEditions.addAll(allEditions)
        } else {
            mutableSelectedEditions.clear()
        }
        launchWithOuterScope(scope) {
            selectedEditionsMutableFlow.emit(selectedEditions)
        }
    }
}
