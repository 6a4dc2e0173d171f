package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import kotlinx.coroutines.CoroutineScope

@Composable
fun rememberPagesState(
    model: EditionsReaderModel,
    windowSize: Size,
    initialPage: Int = 0,
    flingBehavior: LazyLayoutBehavior<Model.Content> = lazyLayoutFlingBehavior(rememberCoroutineScope(), LocalContext.current),
    imageProvider: EditionsReaderImageProvider = EditionsReaderImageProvider(density = LocalDensity.current.density),
): MutableState<EditionsReaderPagesState> {
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Expanded top app bar height in pixels, reserved by LayoutInfo for the toolbar.
    val toolbarHeight = with(density) { TopAppBarDefaults.TopAppBarExpandedHeight.toPx() }

    val layoutInfo = LayoutInfo(
        windowSize = windowSize,
        toolbarHeight = toolbarHeight,
        model = model,
    )

    // An out-of-range initialPage falls back to the first content id; first() throws if the model
    // has no content ids.
    val initialPosition = model.contentIds.getOrNull(initialPage)
        ?.let { Position(it) }
        ?: Position(model.contentIds.first())

    val saver = EditionsReaderPagesStateSaver(
        model = model,
        toolbarHeight = toolbarHeight,
        windowSize = windowSize,
        flingBehavior = flingBehavior,
        coroutineScope = coroutineScope,
        imageProvider = imageProvider,
    )

    // The block runs only on first composition. After recreation the saver rebuilds the state, so
    // initialPosition and layoutInfo here are ignored then.
    return rememberSaveable(stateSaver = saver) {
        mutableStateOf(
            EditionsReaderPagesState(
                initialPosition = initialPosition,
                layoutInfo = layoutInfo,
                flingBehavior = flingBehavior,
                coroutineScope = coroutineScope,
                imageProvider = imageProvider,
            )
        )
    }
}

@Composable
fun lazyLayoutFlingBehavior(
    coroutineScope: CoroutineScope,
    context: Context,
): LazyLayoutBehavior<Model.Content> {
    val decayAnimationSpec = rememberSplineBasedDecay<Float>()
    // Keyed only on the decay spec, so a new coroutineScope or context alone does not create a new
    // behavior.
    return remember(decayAnimationSpec) { LazyLayoutBehavior(decayAnimationSpec, coroutineScope, context) }
}

/**
 * Adds the layout offset to a screen point, e.g. offset (100, 50) and point (10, 20) give (110,
 * 70).
 */
fun Offset.screenToLayoutCoordinates(state: EditionsReaderPagesState): Offset {
    return Offset(
        x = state.layoutOffset.x + this.x,
        y = state.layoutOffset.y + this.y,
    )
}
