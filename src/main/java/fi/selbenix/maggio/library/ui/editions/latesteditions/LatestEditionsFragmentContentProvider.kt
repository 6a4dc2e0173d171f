/*
 * Keeps the latest-editions content current: every emission of the editions update flow triggers a
 * lookup of the newest edition for each configured product tag, and the grouped results are
 * emitted on a shared flow.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class LatestEditionsFragmentContentProvider(
  private val config: LatestEditionsFragmentConfig,
  private val editionsStandalone: EditionsStandalone,
  private val scope: CoroutineScope
) {

  /**
   * With no replay or buffer, content emitted while nobody collects is dropped.
   */
  private val contentMutableFlow = MutableSharedFlow<LatestEditionsContent>()

  val contentFlow: SharedFlow<LatestEditionsContent> = contentMutableFlow.asSharedFlow()

  init {

    editionsStandalone.updateFlow
      .onEach { updateContent() }
      .launchIn(scope)

  }

  /**
   * Bridges the callback request into a suspend call, resuming with the first edition of a
   * one-item page, or null on an error result or an empty page.
   */
  private suspend fun latestEditionForProduct(productIdentifier: String): Edition? = suspendCoroutine { continuation ->
    try {
      editionsStandalone.editions.editionProvider.editions(
        tags = listOf(productIdentifier),
        pageSize = 1,
      ).next { editionsOrError ->
        continuation.resume(editionsOrError.getOrNull()?.editions?.firstOrNull())
      }
    } catch (error: Throwable) {
      // A synchronous throw also yields null, so one product cannot fail the whole update.
      Log.warn(error)
      continuation.resume(null)
    }
  }

  private fun updateContent() {
    // Each update runs in its own coroutine, so overlapping updates may emit out of order.
    scope.launch {

      // Products are looked up one at a time in list order, and those without an edition are
      // skipped.
      suspend fun Iterable<String>.collect() = mapNotNull { latestEditionForProduct(it) }

      val mainEditions = config.mainProducts.collect()
      val additionalEditions = config.publishDateAdditionalSecondaryProducts?.collect() ?: emptyList()
      val enumeratedEditions = config.secondaryProducts?.collect() ?: emptyList()

      val now = Date()

      GregorianCalendar(TimeZone.getTimeZone(config.publishDateTimezone ?: "UTC")).time = now

      val visibleAdditionalEditions = additionalEditions
        .filter { edition ->
          val featuredUntil = edition.featuredUntil

          // Both bounds are inclusive, and an edition without featuredUntil never shows.
          featuredUntil != null && edition.date <= now && now <= featuredUntil
        }

      contentMutableFlow.emit(
        LatestEditionsContent(
          main = mainEditions,
          secondaryDateOnly = visibleAdditionalEditions,
          secondary = enumeratedEditions
        )
      )

    }
  }

}
