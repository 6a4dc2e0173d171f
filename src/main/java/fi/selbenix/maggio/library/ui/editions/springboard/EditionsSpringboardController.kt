/*
 * Shows a vertical grid springboard in a RecyclerView and rebuilds its adapters each time the
 * content provider emits new springboard content. Construction sets up the recycler view, the grid
 * span lookup and the refresh container first, then starts collecting the content flow in the
 * supplied scope. Each emission cancels the previous child scope and creates a new one tied to the
 * parent Job. It then builds a ConcatAdapter from a springboard adapter plus an optional editorial
 * adapter, whose tap flows are collected in that child scope. Product taps switch the library view
 * to a matching tab, and edition taps go to the standalone tap handler.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.Context

import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionsSpringboardBinding
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.SpringboardTab
import fi.selbenix.maggio.library.ui.editions.product.SpringboardGridLayoutManager
import fi.selbenix.maggio.library.ui.editions.product.SpringboardMarginDecoration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EditionsSpringboardController(
    private val context: Context,
    private val springboardConfig: SpringboardConfig,
    private val springboardTabs: List<SpringboardTab>,
    private val editionsStandalone: EditionsStandalone,
    private val binding: FragmentEditionsSpringboardBinding,
    private val scope: CoroutineScope,
) {
    /**
     * Holds the current ConcatAdapter, which the span lookup reads and onConfigurationChanged
     * reattaches; updateContent replaces it on every content emission.
     */
    private var adapter: ConcatAdapter? = null

    // The adapters' collectors run in this child scope, which is cancelled when they are replaced.
    private var adaptersScope: CoroutineScope? = null

    private lateinit var contentProvider: EditionsSpringboardContentProvider

    private lateinit var refreshController: RefreshableEditionsContainerController

    init {
        setupView()
        setupDataSource()
    }

    private fun setupDataSource() {
        contentProvider =
            EditionsSpringboardContentProvider(
                productTags = springboardConfig.productTags,
                editorialProductsConfig = springboardConfig.editorialProductsConfig,
                editionsStandalone = editionsStandalone,
                scope = scope,
            )

        val flow = contentProvider.contentFlow
        flow.onEach { content -> updateContent(content) }.launchIn(scope)
    }

    private fun setupRecyclerView() {
        // With view types not isolated, child adapters' view types pass through unchanged, so the
        // span lookup can compare them with the fragment view type ordinals.
        val config = ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build()
        val adapter = ConcatAdapter(config)

        val recyclerView = binding.recyclerView

        // This empty adapter is stored but never attached to the RecyclerView; until content
        // arrives, the span lookup sees no child adapters and answers one span.
        this.adapter = adapter

        val layoutManager = SpringboardGridLayoutManager(context, springboardConfig)
        // Editorial headers span the full row; product and edition cells take a single span.
        layoutManager.spanSizeLookup =
            object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Falls back to a single span while there is no adapter or no child adapter to
                    // ask for a view type.
                    val adapter = this@EditionsSpringboardController.adapter ?: return 1
                    if (adapter.adapters.isEmpty()) {
                        return 1
                    }
                    val itemViewType = adapter.getItemViewType(position)
                    return when (itemViewType) {
                        EditionsSpringboardFragmentViewType.PRODUCT.ordinal,
                        EditionsSpringboardFragmentViewType.EDITION.ordinal,
                        -> 1
                        // With a span count of 3, for example, a header takes all 3 spans and
                        // starts its own row, while an edition after it takes 1.
                        EditionsSpringboardFragmentViewType.EDITORIAL_HEADER.ordinal -> layoutManager.spanCount
                        else -> error("Unknown view type")
                    }
                }
            }
        layoutManager.orientation = RecyclerView.VERTICAL
        recyclerView.layoutManager = layoutManager

        val marginDecoration = SpringboardMarginDecoration(layoutManager)
        recyclerView.addItemDecoration(marginDecoration)
    }

    private fun setupView() {
        setupRecyclerView()
        refreshController = RefreshableEditionsContainerController(binding.editionsRefreshContainer, scope)
    }

    private suspend fun showTab(idetifier: String) {
        // If the library view controller result holds no value, getOrNull yields null and the tab
        // switch is skipped.
        val libraryViewControllerResult = Provider.libraryViewController.single.valueResult()
        libraryViewControllerResult.getOrNull()?.showTab(idetifier)
    }

    private fun updateContent(content: SpringboardContent) {
        // Stops the collectors and adapter work bound to the previous adapters before their
        // replacements are built.
        adaptersScope?.cancel()
        // The new Job is a child of the parent scope's Job, so cancelling the parent also cancels
        // it, while cancelling it here leaves the parent running.
        val adaptersScope = CoroutineScope(scope.coroutineContext + Job(scope.coroutineContext[Job]))
        this.adaptersScope = adaptersScope
        val springboardAdapter =
            EditionsSpringboardAdapter(
                context = context,
                coverProvider = editionsStandalone.editions.editionCoverProvider,
                editions = content.editions,
                springboardConfig = springboardConfig,
                scope = adaptersScope,
            )

        springboardAdapter
            .productTappedFlow
            .onEach { tag ->
                val springboardTab = springboardTabs.firstOrNull { tag in it.productTags }
                springboardTab?.let { showTab(it.identifier) }
            }
            .launchIn(adaptersScope)

        val adapters = buildList<RecyclerView.Adapter<*>> {
            add(springboardAdapter)
            // The editorial adapter is added only when the content has editorial products, and it
            // comes after the springboard adapter.
            content.editorialProductsContent?.let {
                EditionsEditorialProductsAdapter(
                    context = context,
                    coverProvider = editionsStandalone.editions.editionCoverProvider,
                    editorialProductsContent = it,
                    downloadCoordinator = editionsStandalone.downloadCoordinator,
                    scope = adaptersScope,
                ).apply {
                    editionTappedFlow
                        .onEach { editionsStandalone.editionTapHandler.handleTap(it) }
                        .launchIn(adaptersScope)
                    add(this)
                }
            }
        }

        val config = ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build()
        // The whole adapter is swapped on each emission rather than updated in place, so the
        // RecyclerView rebinds from scratch.
        val adapter = ConcatAdapter(config, adapters)
        this.adapter = adapter
        binding.recyclerView.adapter = adapter
    }

    fun onConfigurationChanged() {
        val recyclerView = binding.recyclerView
        val layoutmanager = recyclerView.layoutManager as? GridLayoutManager
        // Falls back to position 0 when the layout manager is missing or is not a
        // GridLayoutManager.
        val firstPosition = layoutmanager?.findFirstVisibleItemPosition() ?: 0
        // Reassigning the same adapter makes the RecyclerView rebind its views for the new
        // configuration, after which the earlier first visible position is restored.
        recyclerView.adapter = adapter
        recyclerView.layoutManager?.scrollToPosition(firstPosition)
    }
}
