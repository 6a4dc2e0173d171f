/*
 * Connects one reader screen to the shared EditionsReader state for a single presentation.
 * Construction looks up that presentation's info, which must still be registered, builds the
 * initial model and analytics from it, and reports that rendering began. Reader() passes these to
 * the Compose EditionsReader and sends the analytics events and model changes that come back to
 * this controller. The screen must then call didBeginReading, didEndReading and onDestroy, which
 * close analytics, drop the presentation info, end heatmap sessions and report that rendering
 * ended.
 */
package fi.selbenix.editions.reader.editions

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.LifecycleCoroutineScope
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.editions.ads.EditionsDynamicAdProvider
import fi.selbenix.editions.reader.editions.ads.EditionsReaderDynamicAdsViewModelUpdater
import fi.selbenix.editions.reader.editions.ads.rememberDynamicAdsViewModelUpdater
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderAnalytics
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import fi.selbenix.editions.reader.editions.analytics.heatmap.EditionsHeatmapCollector
import fi.selbenix.editions.reader.editions.compose.EditionsReader
import java.util.Objects
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class EditionsReaderController(
  private val activity: Activity,
  private val lifecycleScope: LifecycleCoroutineScope,
  private val config: EditionsReaderConfiguration = EditionsReaderControllerKt.getConfiguration(),
  private val presentationId: String,
  heatmapCollector: EditionsHeatmapCollector
) {
  /**
   * When the configuration disables heatmaps this is null, so the init collector, the Compose
   * reader and both end-session calls all skip heatmap work.
   */
  private val heatmapCollector = if (config.heatmapCollectorEnabled) heatmapCollector else null
  private val bookmarksGateway = EditionsReaderControllerKt.getBookmarksGateway()
  private val progressStore = ReadingProgressStore(activity)
  val onTrimMemoryFlow = MutableSharedFlow<Any>()
  /**
   * Throws if the presentation was never registered or if didEndReading already deleted it, so a
   * second controller for the same id after that fails here.
   */
  private val presentationInfo = EditionsReader.getInstance().getPresentationInfo(presentationId) ?: throw Exception("Presentation info not found")
  private val renderingLifecycleListener = presentationInfo.renderingLifecycleListener!!
  private val initialReaderViewModel = presentationInfoToEditionsReaderModel(presentationInfo, EditionsReader.getInstance().adManager)
  /**
   * Replaced whenever the Compose reader reports a new model, so onDestroy invalidates the latest
   * model rather than the initial one.
   */
  private var readerViewModel: EditionsReaderModel = initialReaderViewModel
  internal val analytics = EditionsReaderAnalytics(activity, initialReaderViewModel.edition, Objects.requireNonNull(presentationInfo.analyticsListener))

  init {
    this.renderingLifecycleListener.issueRenderingContextDidBeginForIssue(this.presentationInfo.issue.id)

    // Forward every heatmap payload to analytics as a read-spread event
    this.heatmapCollector?.let { collector ->
      this.lifecycleScope.launch {
        collector.heatmapPayloadFlow.collect { this@EditionsReaderController.analytics.handleEvent(EditionsReaderEvent.DidReadSpread(it)) }
      }
    }
  }

  @Composable
  fun Reader() {
    // Keyed on the controller, so these callbacks stay the same objects across recompositions and
    // are rebuilt only for a different controller.
    val onEvent = remember (this) { { event: EditionsReaderEvent -> this@EditionsReaderController.analytics.handleEvent(event) } }
    val onReaderViewModelChanged = remember (this) { { model: EditionsReaderModel -> this@EditionsReaderController.readerViewModel = model } }
    val onClose = remember (this) { { this@EditionsReaderController.activity.finish() } }

    // The last argument builds the optional dynamic-ads updater from the initial model and
    // whatever model the reader currently holds.
    EditionsReader(
      this.initialReaderViewModel,
      this.progressStore,
      this.bookmarksGateway,
      this.onTrimMemoryFlow,
      onEvent,
      onReaderViewModelChanged,
      onClose,
      this.heatmapCollector,
      { model -> this.dynamicAdsViewModelUpdater(initialReaderViewModel, model) }
    )
  }

  @Composable
  private fun dynamicAdsViewModelUpdater(initialModel: EditionsReaderModel, model: EditionsReaderModel): EditionsReaderDynamicAdsViewModelUpdater? {
    val adSlotName = initialModel.edition.adSlotName

    // Dynamic ads need both the configuration flag and an ad slot name on the edition; otherwise
    // no updater is returned and the reader shows no dynamic ads.
    return if (this.config.useDynamicAds && adSlotName != null) {
      rememberDynamicAdsViewModelUpdater(initialModel, model, EditionsDynamicAdProvider(Objects.requireNonNull(EditionsReader.getInstance().adManager), adSlotName))
    } else {
      null
    }
  }

  fun didBeginReading() {
    this.analytics.didBeginReading()
  }

  fun didEndReading() {
    // After this, presentation info for this id is gone from the singleton.
    EditionsReader.getInstance().deletePresentationInfo(this.presentationId)
    this.analytics.didEndReading()
    this.heatmapCollector?.endSession()
  }

  fun onDestroy() {
    // Pairs with the begin call made in init for the same issue id.
    this.renderingLifecycleListener.issueRenderingContextDidEndForIssue(this.presentationInfo.issue.id)
    this.readerViewModel.invalidate()
    this.heatmapCollector?.endSpreadSession()
  }
}
