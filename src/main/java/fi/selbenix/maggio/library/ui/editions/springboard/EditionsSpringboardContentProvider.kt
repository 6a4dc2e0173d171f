/*
 * Builds springboard content from the editions service and publishes it on a shared flow. Each
 * signal on the standalone's update flow starts a fresh build. The build fetches the latest
 * edition for each product tag, then the editorial products' editions if they are configured. It
 * emits the result unless a newer build has replaced it. The two fetch helpers turn callback
 * results into suspending calls and fall back to null or an empty list on errors.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.ui.config.SpringboardEditorialProductsConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class EditionsSpringboardContentProvider(
    private val productTags: List<String>,
    private val editorialProductsConfig: SpringboardEditorialProductsConfig?,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope
) {
    /**
     * With no replay or buffer, emit waits for current collectors, and subscribers that arrive
     * later never see earlier content.
     */
    private val contentMutableFlow = MutableSharedFlow<SpringboardContent>()
    private var updateJob: Job? = null
    val contentFlow = contentMutableFlow.asSharedFlow()

    init {
        editionsStandalone.updateFlow.onEach { updateContent() }.launchIn(scope)
    }

    /**
     * Requests a single edition; a failed result or a thrown exception resumes with null.
     */
    private suspend fun latestEditionForProduct(product: String) = suspendCoroutine<Edition?> { continuation ->
        try {
            editionsStandalone.editions.editionProvider
                .editions(listOf(product), pageSize = 1)
                .next { maybeEditionsResult ->
                    val editionsResult = maybeEditionsResult.getOrNull()
                    continuation.resume(editionsResult?.editions?.firstOrNull())
                }
        } catch (exception: Throwable) {
            Log.warn(exception)
            continuation.resume(null)
        }
    }

    private suspend fun editionsForProducts(products: List<String>) = suspendCoroutine<List<Edition>> { continuation ->
        try {
            editionsStandalone.editions.editionProvider.editions(products).next { maybeEditionsResult ->
                val editionsResult = maybeEditionsResult.getOrNull()
                continuation.resume(editionsResult?.editions ?: emptyList())
            }
        } catch (exception: Throwable) {
            Log.warn(exception)
            continuation.resume(emptyList())
        }
    }

    /**
     * Runs in its own coroutine so the update collector returns at once; a newer update signal
     * cancels the previous run so only the latest content is emitted.
     */
    private suspend fun updateContent() = scope.launch {
        // Tags are fetched one after another, and tags without an edition are dropped, so tags [a,
        // b, c] with nothing for b give [edition a, edition c].
        val latestEditions = productTags.mapNotNull { productTag ->
            latestEditionForProduct(productTag)
        }

        // With no config there is no editorial section and no request is made.
        val editorialProducts = editorialProductsConfig?.let { config ->
            EditorialProductsContent(
                title = config.title,
                titleColor = config.titleColor,
                editions = editionsForProducts(config.products)
            )
        }

        val content = SpringboardContent(latestEditions, editorialProducts)

        // suspendCoroutine does not react to cancellation, so a superseded run gets this far and
        // stops here without emitting.
        ensureActive()
        contentMutableFlow.emit(content)
    }.also { job ->
        updateJob?.cancel()
        updateJob = job
    }
}
