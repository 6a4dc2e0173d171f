/*
 * Builds the reader's paged view. A table-of-contents drawer wraps a scaffold whose top bar holds
 * the toolbar and whose black body stacks a lazy page swiper under a grid button. One
 * EditionsReaderPagesState drives it all: Swiper pushes the scaffold padding and every gesture
 * into it, and its measure policy asks it for the visible boundaries and per-item layout
 * attributes, then places each item shifted by the state's layout offset. As the transition
 * progress rises, the toolbar fades out and the grid button fades in. The spread, cover and back
 * composables place page images at absolute rects and add a selection overlay outside Pages mode.
 */
package fi.selbenix.editions.reader.editions.compose

import android.annotation.SuppressLint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.layout.LazyLayout
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasurePolicy
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.analytics.AnalyticsCollector
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch

@SuppressLint("UnusedMaterial3ScaffoldPaddingParameter")
@Suppress("LongMethod")
@Composable
fun EditionsReaderPages(
    model: EditionsReaderModel,
    state: EditionsReaderPagesState,
    modifier: Modifier = Modifier,
    onGridClick: () -> Unit,
    collector: AnalyticsCollector,
    onPageClick: (link: EditionsLink) -> Unit,
    edition: LegacyEdition,
    gateway: BookmarksGateway?,
    onTableOfContentsClick: (EditionsReaderEvent) -> Unit,
    onToolBarClick: () -> Unit
) {
    // The drawer starts closed and is only toggled from the toolbar's navigation action below.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Keyed on state, so the lambda is rebuilt only when a different state object is passed; a
    // selected entry's UUID is wrapped in a Position and sent down the same path as a tap on the
    // grid.
    val goToPosition = remember(state) {
        { uuid: UUID ->
            state.goToPositionFromTapOnGrid(Position(uuid))
        }
    }

    // Table-of-contents entries jump inside the pages through goToPosition; the drawer's open and
    // close events go to the caller's onTableOfContentsClick.
    TableOfContentsDrawer(
        drawerState = drawerState,
        model = model,
        onTocItemSelected = goToPosition,
        onEventDispatched = onTableOfContentsClick
    ) { toolBarVisible ->
        Scaffold(topBar = {
            if (state.mode != LayoutTransition.State.Pages) {
                // The toolbar's opacity is the inverse of the transition progress: fully visible
                // at progress 0 and transparent at 1, while the grid button below uses the
                // progress itself.
                val value by state.layoutInfo

                ToolBar(modifier = Modifier.alpha(1 - value.transition.progress),
                    model = model,
                    toolBarVisible = toolBarVisible,
                    onNavigationActionClick = {
                        scope.launch {
                            // open and close are suspending calls, which is why the toggle runs in
                            // a launched coroutine.
                            if (drawerState.isOpen) {
                                drawerState.close()
                            } else {
                                drawerState.open()
                            }
                        }
                    },
                    onToolBarClick = onToolBarClick)
            }
        }) { paddingValues ->
            val padding = with(LocalDensity.current) {
                // Insets are converted to pixels, with left and right resolved as LTR whatever the
                // real layout direction, so the state works in absolute pixel sides.
                Padding(
                    paddingValues.calculateLeftPadding(LayoutDirection.Ltr).toPx(),
                    paddingValues.calculateTopPadding().toPx(),
                    paddingValues.calculateRightPadding(LayoutDirection.Ltr).toPx(),
                    paddingValues.calculateBottomPadding().toPx()
                )
            }

            // The black background shows wherever no page is drawn, and safeDrawingPadding keeps
            // the pages and grid button clear of system bars and cutouts.
            Box(
                modifier = Modifier
                    .background(color = Color.Black, shape = RectangleShape)
                    .safeDrawingPadding()
                    .fillMaxSize()
            ) {
                // The caller's modifier is applied to the swiper, not to the surrounding box.
                Swiper(
                    state = state,
                    modifier = modifier,
                    collector = collector,
                    onPageClick = onPageClick,
                    edition = edition,
                    gateway = gateway,
                    padding = padding
                )

                val layoutInfo by state.layoutInfo
                // A 50dp button pinned to the top end; its alpha equals the progress, so it is
                // transparent at progress 0 and opaque at 1.
                GridButton(
                    modifier = Modifier
                        .size(width = 50.dp, height = 50.dp)
                        .alpha(layoutInfo.transition.progress)
                        .align(Alignment.TopEnd),
                    onClick = onGridClick)
            }
        }
    }
}

/**
 * Lazy layout of reader items: only the indexes inside the state's current boundaries are
 * composed, measured and placed, and all gestures are forwarded to the state.
 */
@Composable
fun Swiper(
    state: EditionsReaderPagesState,
    modifier: Modifier = Modifier,
    collector: AnalyticsCollector,
    onPageClick: (link: EditionsLink) -> Unit,
    edition: LegacyEdition,
    gateway: BookmarksGateway?,
    padding: Padding
) {
    // Remembered so the gesture detector and the item provider share one connection across
    // recompositions.
    val connection = remember { TouchConnection() }

    // Restarts whenever padding compares unequal to the previous value, pushing the new insets
    // into the state.
    LaunchedEffect(padding) {
        state.updateContentPadding(padding)
    }

    // Built on every recomposition; because the measure policy below is remembered with provider
    // as a key, a provider unequal to the last one also rebuilds the policy.
    val provider = EditionsReaderPagesItemProvider(
        state, collector, onPageClick, connection, edition, gateway
    )

    // Keyed on Unit, so the gesture-detection coroutine starts once and is not restarted by
    // recomposition.
    val modifier = modifier.pointerInput(Unit) {
        // The config gets a lambda it can call to learn whether the reader is currently outside
        // Pages mode.
        val config = DetectZoomGesturesAndFlingConfig({
            state.mode != LayoutTransition.State.Pages
        })
        // onZoom's arguments are reordered: the detector passes centroid, pan, zoom, and the state
        // takes centroid, zoom, pan; the fourth argument is dropped.
        detectZoomGesturesAndFling(
            touchConnection = connection,
            config = config,
            onZoom = { centroid, pan, zoom, _ -> state.onZoom(centroid, zoom, pan) },
            onFling = { velocity -> state.onFling(velocity) },
            onPan = { dragAmount, offset -> state.onDrag(dragAmount, offset) },
            onTap = { offset -> state.onTap(offset) },
            onDoubleTap = { offset -> state.onDoubleTap(offset) },
            onTouched = { state.onTouched() },
            onInteractionFinished = { type -> state.onInteractionFinished(type) }
        )
    }

    val measurePolicy = remember(provider, state) {
        // Each pass asks the state for boundaries, has the provider turn them into item indexes,
        // measures those items and then places them.
        LazyLayoutMeasurePolicy { constraints ->
            val boundaries = state.getBoundaries(constraints)
            val visible = provider.getItemsIndexesInRange(boundaries)
            val measured: Map<Int, List<Placeable>> = buildMap {
                visible.forEach { index ->
                    val attribute = state.layoutInfo.value.attributes[index]
                    // Every child of an item is measured at exactly the item's rect size, with
                    // fractional pixels truncated; a 412.7 by 600.2 rect becomes 412 by 600.
                    val placeables = compose(index).map { measurable ->
                        val width = attribute.rect.width.toInt()
                        val height = attribute.rect.height.toInt()
                        measurable.measure(Constraints(width, width, height, height))
                    }
                    put(index, placeables)
                }
            }

            // The layout always takes the full incoming max size; items outside the range are
            // neither composed nor placed.
            layout(constraints.maxWidth, constraints.maxHeight, emptyMap()) {
                measured.forEach { (index, placeables) ->
                    val attribute = state.layoutInfo.value.attributes[index]
                    placeItem(state, attribute, placeables)
                }
            }
        }
    }

    LazyLayout(
        itemProvider = { provider },
        modifier = modifier,
        measurePolicy = measurePolicy
    )
}

/**
 * Moves layout coordinates into viewport coordinates by subtracting the layout offset, and draws
 * every child of the item at the same point and zIndex.
 */
private fun Placeable.PlacementScope.placeItem(
    state: EditionsReaderPagesState, attribute: ItemLayoutAttributes, placeables: List<Placeable>
) {
    // Item position relative to the current layout offset, each coordinate truncated separately.
    val x = attribute.rect.left.toInt() - state.layoutOffset.x.toInt()
    // For example, top 10.3 with offset y 0.7 gives 10 - 0 = 10, whereas truncating the difference
    // 9.6 would give 9.
    val y = attribute.rect.top.toInt() - state.layoutOffset.y.toInt()
    // placeRelative mirrors x in right-to-left layouts.
    placeables.forEach { placeable ->
        placeable.placeRelative(x, y, attribute.zIndex)
    }
}

@Suppress("LongMethod")
@Composable
fun GridButton(
    modifier: Modifier = Modifier, onClick: () -> Unit
) {
    // A translucent black square with empty content, so only the background shows; the 50dp size
    // is applied here as well as by the caller.
    IconButton(modifier = modifier.background(color = Color(0x66000000), shape = RectangleShape).size(50.dp),
        onClick = onClick, content = {})
}

/**
 * Sizes a child to a pixel rect converted to dp, then offsets it by the rect's left and top within
 * its parent.
 */
private fun Modifier.absoluteBounds(rect: Rect, density: Density): Modifier {
    return size(
        width = with(density) { rect.width.toDp() },
        height = with(density) { rect.height.toDp() }
    ).offset(
        x = with(density) { rect.left.toDp() },
        y = with(density) { rect.top.toDp() }
    )
}

@Composable
fun SpreadItem(
    spread: EditionsSpreadModel.Spread, attributes: ItemLayoutAttributes, interactor: SpreadInteractor
) {
    // Both pages and the overlay share one Box; the overlay comes last, so it draws above the
    // pages.
    Box {
        PageItem(
            modifier = Modifier.absoluteBounds(attributes.leftItemRect, LocalDensity.current),
            provider = interactor.imageProvider,
            page = spread.left,
            scale = interactor.zoom,
            viewportSize = interactor.windowSize,
            onPuzzleSelected = {
                interactor.didStartFillingCrossword.invoke(spread.left)
            },
            onLinkClick = interactor.onLinkClicked,
            transition = interactor.transition
        )

        PageItem(
            modifier = Modifier.absoluteBounds(attributes.rightItemRect, LocalDensity.current),
            provider = interactor.imageProvider,
            page = spread.right,
            scale = interactor.zoom,
            viewportSize = interactor.windowSize,
            onPuzzleSelected = {
                interactor.didStartFillingCrossword.invoke(spread.right)
            },
            onLinkClick = interactor.onLinkClicked,
            transition = interactor.transition
        )

        // The overlay spans the bounding box of both halves, so one border surrounds the whole
        // spread.
        GridItemOverlay(
            modifier = Modifier.absoluteBounds(
                attributes.leftItemRect.union(attributes.rightItemRect), LocalDensity.current
            ), model = spread, interactor = interactor
        )
    }
}

@Composable
fun CoverSpread(
    cover: EditionsSpreadModel.Cover, attributes: ItemLayoutAttributes, interactor: SpreadInteractor
) {
    Box {
        // A cover uses only the right-hand rect of the item's attributes.
        PageItem(
            modifier = Modifier.absoluteBounds(attributes.rightItemRect, LocalDensity.current),
            provider = interactor.imageProvider,
            page = cover.page,
            scale = interactor.zoom,
            viewportSize = interactor.windowSize,
            onPuzzleSelected = { interactor.didStartFillingCrossword.invoke(cover.page) },
            onLinkClick = interactor.onLinkClicked,
            transition = interactor.transition
        )

        GridItemOverlay(
            modifier = Modifier.absoluteBounds(attributes.rightItemRect, LocalDensity.current),
            model = cover,
            interactor = interactor
        )
    }
}

@Composable
fun BackSpread(
    back: EditionsSpreadModel.Back, attributes: ItemLayoutAttributes, interactor: SpreadInteractor
) {
    Box {
        // A back page uses only the left-hand rect.
        PageItem(
            modifier = Modifier.absoluteBounds(attributes.leftItemRect, LocalDensity.current),
            provider = interactor.imageProvider,
            page = back.page,
            scale = interactor.zoom,
            viewportSize = interactor.windowSize,
            onPuzzleSelected = { interactor.didStartFillingCrossword.invoke(back.page) },
            onLinkClick = interactor.onLinkClicked,
            transition = interactor.transition
        )

        GridItemOverlay(
            modifier = Modifier.absoluteBounds(attributes.leftItemRect, LocalDensity.current),
            model = back,
            interactor = interactor
        )
    }
}

@Composable
fun GridItemOverlay(
    modifier: Modifier = Modifier, model: EditionsSpreadModel, interactor: SpreadInteractor
) {
    // In Pages mode nothing is drawn; otherwise only the selected item gets a border and, when a
    // gateway exists, a bookmark button.
    if (interactor.transition.state == LayoutTransition.State.Pages) return

    if (interactor.isSelected &&  interactor.transition.state != LayoutTransition.State.Pages) {
        // The border fades linearly with progress: alpha 0.75 at progress 0.25, 0 at 1.
        SelectedBorder(modifier = modifier, alpha = 1 - interactor.transition.progress)
        interactor.bookmarksGateway?.let {
            // The bookmark button fades three times faster than the border: alpha 0.4 at progress
            // 0.2 and 0 at one third.
            BookmarkButton(
                model = model,
                edition = interactor.edition,
                gateway = it,
                modifier = Modifier.alpha(1 - interactor.transition.progress * 3)
            )
        }
    }
}

@Suppress("MagicNumber")
@Composable
fun SelectedBorder(modifier: Modifier = Modifier, alpha: Float) {
    Canvas(modifier = modifier.fillMaxSize().alpha(alpha)) {
        // A stroke is centred on the rect's edge, so insetting by half its width keeps the whole
        // stroke inside the canvas; with a 100px canvas and a 10px stroke the rect runs from 5 to
        // 95 and the stroke covers 0 to 100.
        val strokeWidth = 5.dp.toPx()
        val width = size.width
        val height = size.height
        drawRect(
            color = Color(0xFF00AAEB),
            topLeft = Offset(x = strokeWidth / 2, y = strokeWidth.div(2)),
            size = Size(width = width - strokeWidth, height = height - strokeWidth),
            style = Stroke(width = strokeWidth)
        )
    }
}

/**
 * Smallest rect containing both; (0,0,100,200) with (100,0,200,200) gives (0,0,200,200).
 */
private fun Rect.union(rect: Rect): Rect {
    return Rect(
        left = min(left, rect.left),
        top = min(top, rect.top),
        right = max(right, rect.right),
        bottom = max(bottom, rect.bottom)
    )
}
