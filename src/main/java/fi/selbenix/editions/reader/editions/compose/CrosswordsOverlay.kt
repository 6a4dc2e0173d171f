/*
 * Embeds a puzzles container view in Compose, sends taps on it to the manager and tracks where the
 * view sits within the container. On each layout pass the view's horizontal position sets a
 * visibility state, and any size change is passed to the manager. When the state turns Visible, a
 * launched effect calls puzzlesDidAppear. rememberPuzzleManager creates the manager once and keeps
 * it across recompositions, but only for a page that has a crosswords model.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView

import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel
import fi.selbenix.editions.reader.crosswords.PuzzlesViewContainer
import fi.selbenix.editions.reader.editions.Page

@Composable
internal fun CrosswordsOverlay(containerSize: IntSize, manager: ComposePuzzleManager) {
    val visibility = remember { mutableStateOf(Visibility.NotShown) }
    // Starts as null, so the first layout pass always calls updatePuzzlesLayouts.
    val size = remember { mutableStateOf<IntSize?>(null) }

    AndroidView(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) { detectTapGestures(onTap = { manager.handleTap(it) }) }
            .onGloballyPositioned { layoutCoordinates ->
                val offset = layoutCoordinates.localToRoot(Offset.Zero)
                val localSize = layoutCoordinates.size
                val left = offset.x
                // Only the horizontal extent in root coordinates is checked; vertical position
                // never affects visibility.
                val right = offset.x + localSize.width

                // Becomes Visible once fully inside the container; goes back to Invisible
                // only after having been Visible and leaving the container completely.
                val newVisibility = if (left >= 0f && right <= containerSize.width) {
                    Visibility.Visible
                } else if ((right < 0f || left > containerSize.width) && visibility.value == Visibility.Visible) {
                    Visibility.Invisible
                } else {
                    // Partial overlap leaves the state as it is; with a container width of 1000,
                    // left -200 and right 800 give null.
                    null
                }

                newVisibility?.let { if (it != visibility.value) { visibility.value = it } }

                // IntSize compares by value, so the manager is told only when width or height
                // actually changes.
                if (size.value != localSize) {
                    size.value = localSize
                    manager.updatePuzzlesLayouts(localSize)
                }
            },
        factory = { context ->
            val containerView = PuzzlesViewContainer(context, {}, { manager.clearFocus() })
            manager.setContainerView(context, containerView)
            containerView
        },
        update = { manager.invalidate() }
    )

    // The effect restarts whenever visibility changes, so puzzlesDidAppear runs on every move to
    // Visible, including a return from Invisible, but not for the initial NotShown.
    LaunchedEffect(visibility.value) {
        if (visibility.value == Visibility.Visible) manager.puzzlesDidAppear()
    }
}

@Composable
fun rememberPuzzleManager(page: Page, onPuzzleSelected: () -> Unit): ComposePuzzleManager? {
    // Returns before remember when the page has no crosswords model, so no manager is built for
    // it.
    val crosswordsModel: CrosswordsPageModel = page.crosswordsModel ?: return null
    val keyboardController = LocalSoftwareKeyboardController.current

    return remember {
        ComposePuzzleManager(
            hostPage = page,
            model = crosswordsModel,
            baseAddress = page.paths.fileSource.issueContentsDir.absolutePath,
            keyboardController = keyboardController,
            onPuzzleSelected = onPuzzleSelected
        )
    }
}
