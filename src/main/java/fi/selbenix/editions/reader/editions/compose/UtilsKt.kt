/*
 * Compose helpers and small geometry utilities. Two effects collect a flow with repeated values
 * dropped, ignore the first distinct value and pass each later one to a callback. An orientation
 * test on the configuration drives the analytics orientation value. The rest scale a size into a
 * bound and test rectangle overlap.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderOrientation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

// Calls onCollect for distinct values of the flow, skipping the first emission.
@Composable
internal fun <T> CollectChanges(flow: Flow<T>, onCollect: (T) -> Unit) {
    // The flag is not keyed on flow, so when a new flow restarts the effect, that flow's first
    // value is delivered.
    val initialEmission = remember { mutableStateOf(true) }
    LaunchedEffect(flow) {
        flow.distinctUntilChanged().collect {
            if (initialEmission.value) {
                initialEmission.value = false
            } else {
                onCollect(it)
            }
        }
    }
}

// Like CollectChanges, but the skip of the first emission survives saved-state restoration.
@Composable
internal fun <T> CollectWithInitialSkip(flow: Flow<T>, onCollect: (T) -> Unit) {
    // After saved-state restoration the flag is already false, so the first value collected then
    // is passed on.
    val initialEmission = rememberSaveable { mutableStateOf(true) }
    LaunchedEffect(flow) {
        flow.distinctUntilChanged().collect {
            if (initialEmission.value) {
                initialEmission.value = false
            } else {
                onCollect(it)
            }
        }
    }
}

/**
 * Equal width and height counts as not portrait, so a square screen maps to Landscape.
 */
internal fun Configuration.isPortrait(): Boolean = screenWidthDp < screenHeightDp

internal fun Configuration.analyticsOrientation(): EditionsReaderOrientation =
    if (isPortrait()) EditionsReaderOrientation.Portrait else EditionsReaderOrientation.Landscape

// Scales this size to fit inside boundingSize while keeping the aspect ratio.
internal fun IntSize.fitIn(boundingSize: IntSize): IntSize {
    // For example, 200x100 fitted into 100x100 gives ratios 0.5 and 1.0; the smaller ratio wins,
    // giving 100x50.
    val fitRatio = minOf(
        boundingSize.width.toDouble() / width,
        boundingSize.height.toDouble() / height
    )
    // toInt truncates, so each side can end up a pixel short of the bound.
    return IntSize((width * fitRatio).toInt(), (height * fitRatio).toInt())
}

/**
 * Strict comparisons mean rectangles that only share an edge do not intersect.
 */
internal fun Rect.intersects(other: Rect): Boolean =
    left < other.right && right > other.left && top < other.bottom && bottom > other.top
