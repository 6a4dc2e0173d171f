package fi.selbenix.editions.reader.editions.compose

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.ReadingProgressStore
import fi.selbenix.editions.reader.editions.ads.EditionsReaderDynamicAdsViewModelUpdater
import fi.selbenix.editions.reader.editions.analytics.AnalyticsCollector
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import fi.selbenix.editions.reader.editions.analytics.heatmap.EditionsHeatmapCollector
import fi.selbenix.editions.reader.editions.analytics.heatmap.VisibilityCalculatorKt
import java.util.UUID
import kotlinx.coroutines.flow.SharedFlow

/**
 * The whole e-paper reader: the pages of [model] with their grid, table of contents, links,
 * puzzles, bookmarks and ads.
 *
 * The reader opens at the page stored in [progressStore] for the edition and stores every page it
 * lands on. Page, grid, table-of-contents, rotation, link and crossword events go to [onEvent].
 * When [dynamicAdsViewModelUpdater] gives an updater, its models (the pages with dynamic ads
 * between them) replace the shown model, and each is reported to [onReaderViewModelChanged].
 * Visible page areas go to [heatmapCollector] whenever an interaction ends or the spread changes.
 * A memory warning on [onTrimMemoryFlow] empties the page image cache. Back leaves the grid, and
 * in the pages closes the reader through [onClose].
 */
@Composable
fun EditionsReader(
    model: EditionsReaderModel,
    progressStore: ReadingProgressStore,
    bookmarksGateway: BookmarksGateway?,
    onTrimMemoryFlow: SharedFlow<Any>,
    onEvent: (EditionsReaderEvent) -> Unit,
    onReaderViewModelChanged: (EditionsReaderModel) -> Unit,
    onClose: () -> Unit,
    heatmapCollector: EditionsHeatmapCollector?,
    dynamicAdsViewModelUpdater: @Composable (EditionsReaderModel) -> EditionsReaderDynamicAdsViewModelUpdater?,
) {
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        val windowSize = IntSize(constraints.maxWidth, constraints.maxHeight)
        if (windowSize.width == 0 || windowSize.height == 0 || model.contentIds.isEmpty()) {
            return@BoxWithConstraints
        }
        EditionsReaderContent(
            model,
            windowSize,
            progressStore,
            bookmarksGateway,
            onTrimMemoryFlow,
            onEvent,
            onReaderViewModelChanged,
            onClose,
            heatmapCollector,
            dynamicAdsViewModelUpdater,
        )
    }
}

@Composable
private fun EditionsReaderContent(
    model: EditionsReaderModel,
    windowSize: IntSize,
    progressStore: ReadingProgressStore,
    bookmarksGateway: BookmarksGateway?,
    onTrimMemoryFlow: SharedFlow<Any>,
    onEvent: (EditionsReaderEvent) -> Unit,
    onReaderViewModelChanged: (EditionsReaderModel) -> Unit,
    onClose: () -> Unit,
    heatmapCollector: EditionsHeatmapCollector?,
    dynamicAdsViewModelUpdater: @Composable (EditionsReaderModel) -> EditionsReaderDynamicAdsViewModelUpdater?,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val currentOnEvent by rememberUpdatedState(onEvent)
    val currentConfiguration by rememberUpdatedState(configuration)
    val currentOnReaderViewModelChanged by rememberUpdatedState(onReaderViewModelChanged)
    val issueId = remember(model) { runCatching { UUID.fromString(model.edition.id) }.getOrNull() }

    var currentModel by remember { mutableStateOf(model) }
    val pagesState by rememberPagesState(
        model = currentModel,
        windowSize = windowSize,
        initialPage = issueId?.let { progressStore.currentPageIndex(it) } ?: 0,
    )
    val state = pagesState

    LaunchedEffect(state, windowSize) {
        if (state.swiperSize != windowSize) {
            state.updateSize(windowSize)
        }
    }

    // Dynamic ads: the updater places ads around the spreads the reader lands on, and each model
    // it gives becomes the shown one.
    val updater = dynamicAdsViewModelUpdater(currentModel)
    val currentUpdater by rememberUpdatedState(updater)
    LaunchedEffect(updater) {
        updater?.viewModelSharedFlow?.collect { updatedModel ->
            if (updatedModel != currentModel) {
                currentModel = updatedModel
                state.updateModel(updatedModel)
                currentOnReaderViewModelChanged(updatedModel)
            }
        }
    }

    // Every page landed on is stored as the reading progress and reported.
    LaunchedEffect(state) {
        state.currentPositionSharedFlow.collect { position ->
            val pageIndex = state.pageIndexForPosition(position)
            if (pageIndex < 0) {
                return@collect
            }
            issueId?.let { progressStore.storeCurrentIndex(it, pageIndex) }
            currentOnEvent(
                EditionsReaderEvent.DidNavigateToPage(
                    pageIndex = pageIndex,
                    contentPageIndex = state.layoutInfo.value.model.indexToContentIndex(pageIndex),
                    gesture = state.latestGesture,
                    orientation = currentConfiguration.analyticsOrientation(),
                )
            )
        }
    }

    LaunchedEffect(state) {
        state.currentSpreadIndexSharedFlow.collect { spreadIndex ->
            currentUpdater?.handleNavigation(spreadIndex)
            reportVisibility(state, heatmapCollector)
        }
    }

    LaunchedEffect(state) {
        state.viewportInteractionCompletedFlow.collect {
            reportVisibility(state, heatmapCollector)
        }
    }

    // Entering the grid and leaving it are reported; the running transition in between is not.
    LaunchedEffect(state) {
        var previousMode = state.mode
        snapshotFlow { state.mode }.collect { mode ->
            if (mode == LayoutTransition.State.Grid && previousMode != LayoutTransition.State.Grid) {
                currentOnEvent(EditionsReaderEvent.DidNavigateToGridView(state.latestGesture, currentConfiguration.analyticsOrientation()))
            } else if (mode == LayoutTransition.State.Pages && previousMode == LayoutTransition.State.Grid) {
                currentOnEvent(EditionsReaderEvent.DidNavigateFromPageGridView)
            }
            if (mode != LayoutTransition.State.Running) {
                previousMode = mode
            }
        }
    }

    val orientation = configuration.analyticsOrientation()
    val orientationFlow = remember { kotlinx.coroutines.flow.MutableStateFlow(orientation) }
    orientationFlow.value = orientation
    CollectChanges(orientationFlow) { newOrientation ->
        currentOnEvent(EditionsReaderEvent.DidRotateToOrientation(newOrientation))
    }

    LaunchedEffect(onTrimMemoryFlow, state) {
        onTrimMemoryFlow.collect { state.imageProvider.purgeCache() }
    }

    DisposableEffect(state) {
        onDispose {
            val pageIndex = state.pageIndexForPosition(state.currentPosition)
            if (pageIndex >= 0) {
                issueId?.let { progressStore.storeCurrentIndex(it, pageIndex) }
            }
        }
    }

    BackHandler {
        if (state.mode == LayoutTransition.State.Grid) {
            state.goToPositionFromTapOnGrid(state.currentPosition)
        } else {
            onClose()
        }
    }

    val collector = remember(state) {
        AnalyticsCollector { page: Page ->
            val pageIndex = state.pageIndexForPosition(Position(page.id))
            currentOnEvent(
                EditionsReaderEvent.DidStartFillingCrossword(
                    pageIndex = pageIndex,
                    contentPageIndex = page.pageNumber - 1,
                    orientation = currentConfiguration.analyticsOrientation(),
                )
            )
        }
    }

    EditionsReaderPages(
        model = currentModel,
        state = state,
        onGridClick = { state.goToGrid() },
        collector = collector,
        onPageClick = { link ->
            currentOnEvent(EditionsReaderEvent.DidOpenLink(link))
            openLink(context, link)
        },
        edition = currentModel.edition,
        gateway = bookmarksGateway,
        onTableOfContentsClick = { event -> currentOnEvent(event) },
        onToolBarClick = { state.goToPositionFromTapOnGrid(state.currentPosition) },
    )
}

/**
 * Tells the heatmap collector which parts of the current spread's pages are on screen.
 */
private fun reportVisibility(state: EditionsReaderPagesState, heatmapCollector: EditionsHeatmapCollector?) {
    heatmapCollector ?: return
    if (state.mode != LayoutTransition.State.Pages) {
        return
    }
    val layoutInfo = state.layoutInfo.value
    val index = state.spreadIndexForPosition(state.currentPosition)
    val spread = layoutInfo.spreads.getOrNull(index) ?: return
    val offset = state.layoutOffset
    // The calculator takes the offset as two float bit patterns and the size as two ints, each
    // pair packed x (width) high and y (height) low.
    val packedOffset = (java.lang.Float.floatToRawIntBits(offset.x).toLong() shl 32) or
        (java.lang.Float.floatToRawIntBits(offset.y).toLong() and 0xffffffffL)
    val packedSize = (state.swiperSize.width.toLong() shl 32) or (state.swiperSize.height.toLong() and 0xffffffffL)
    val change = VisibilityCalculatorKt.createVisibilityChange_Wz_N4T4(layoutInfo, packedOffset, packedSize, index, spread)
        ?: return
    heatmapCollector.visibilityDidChange(change)
}

private fun openLink(context: Context, link: EditionsLink) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url.toString())))
    } catch (e: ActivityNotFoundException) {
        Log.error("No activity for link ${link.url}", e)
    }
}
