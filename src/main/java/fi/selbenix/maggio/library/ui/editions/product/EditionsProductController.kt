/*
 * Runs the product editions screen: a vertical grid RecyclerView fed by a ConcatAdapter whose
 * first child shows the latest edition and whose following children are collapsible sections. Each
 * update from the content provider's flow goes through updateContent. That either rebuilds every
 * adapter in a fresh child scope or changes the existing ones in place. Edition taps and section
 * expansions from the adapters are routed back to the tap handler and the content provider.
 * scrollToId finds an edition's position in the flat list from the adapters' current item counts,
 * and first asks the provider to load the section that holds the edition when the model lacks it.
 */
package fi.selbenix.maggio.library.ui.editions.product

import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import fi.selbenix.common.Orientation
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionsProductBinding
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

/**
 * Smooth-scrolls so the target item lines up with the start of the viewport on both axes, unless
 * another snapMode is given. Nothing happens when no layout manager is set.
 */
fun RecyclerView.smoothSnapToPosition(position: Int, snapMode: Int = LinearSmoothScroller.SNAP_TO_START) {
    val smoothScroller = object : LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference(): Int = snapMode
        override fun getHorizontalSnapPreference(): Int = snapMode
    }
    smoothScroller.targetPosition = position
    layoutManager?.startSmoothScroll(smoothScroller)
}

class EditionsProductController internal constructor(
    private val context: Context,
    private val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val productTags: List<String>,
    private val binding: MFragmentEditionsProductBinding,
    private val uiConfiguration: UiConfiguration,
    private val libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?
) {
    /**
     * Always the ConcatAdapter currently set on the RecyclerView. The span lookup, the orientation
     * handler and performScroll all read it.
     */
    private var adapter: ConcatAdapter? = null
    /**
     * The latest model from the content provider, which may be null. It is read by scrollToId and
     * by the latest edition's button title lambda.
     */
    private var model: EditionsProductModel? = null
    private var contentProvider: EditionsProductFragmentContentProvider? = null
    private var refreshController: RefreshableEditionsContainerController? = null
    // The adapters' collectors run in this child scope, which is cancelled when they are replaced.
    private var adaptersScope: CoroutineScope? = null
    private val downloadReadButtonTitleProvider = DownloadReadButtonTitleProvider(
        context.resources, editionsStandalone.editions.downloadedEditionsProvider
    )

    init {
        binding.mEmpty.text = context.getString(R.string.ui_issues_empty_text)

        // The view is set up before the content flow is collected.
        setupView()
        setupDataSource()
    }

    private fun setupDataSource() {
        val contentProvider = EditionsProductFragmentContentProvider(
            productTags = productTags,
            editionsStandalone = editionsStandalone,
            lifecycleScope = lifecycleScope,
            locale = context.resources.configuration.locales[0]
        ).also { this.contentProvider = it }

        // Updates are handled one at a time on the lifecycle scope, in the order the provider
        // emits them.
        contentProvider.contentFlow.onEach { update ->
            updateContent(update, editionsStandalone)
        }.launchIn(lifecycleScope)
    }

    private fun setupView() {
        setupRecyclerView()
        refreshController = RefreshableEditionsContainerController(binding.mIssuesRefreshContainer, lifecycleScope)
    }

    private fun setupRecyclerView() {
        var orientation = Orientation.INVALID
        // View types are not isolated, so the span lookup can match the shared
        // EditionsProductFragmentViewType ordinals directly against the ConcatAdapter.
        val concatAdapter = ConcatAdapter(ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build())
        binding.mRecyclerView.let { view ->
            adapter = concatAdapter
            view.adapter = concatAdapter

            val layoutManager = EditionsGridLayoutManager(context)
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Example with spanCount 3: the latest edition and each header take a full row, so
                // an expanded section of 5 editions lays out as a header row followed by rows of 3
                // and 2.
                override fun getSpanSize(position: Int): Int {
                    // Until a child adapter exists, every position takes one span.
                    val adapter = adapter ?: return 1
                    return when {
                        adapter.adapters.isEmpty() -> 1
                        else -> when (adapter.getItemViewType(position)) {
                            EditionsProductFragmentViewType.LATEST_EDITION.ordinal -> layoutManager.spanCount
                            EditionsProductFragmentViewType.HEADER.ordinal -> layoutManager.spanCount
                            EditionsProductFragmentViewType.EDITION.ordinal -> 1
                            else -> error("Unknown view type")
                        }
                    }
                }
            }
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            view.layoutManager = layoutManager
            view.addItemDecoration(EditionsProductFragmentMarginDecoration(layoutManager))
            view.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
                val newOrientation = if (right - left >= bottom - top) {
                    Orientation.LANDSCAPE
                } else {
                    Orientation.PORTRAIT
                }
                // The first layout only records the orientation.
                if (orientation == Orientation.INVALID) {
                    orientation = newOrientation
                } else if (orientation != newOrientation) {
                    orientation = newOrientation
                    // Reattach the adapter and restore the first visible position after the orientation change
                    view.post {
                        val firstVisible = (view.layoutManager as? GridLayoutManager)?.findFirstVisibleItemPosition() ?: 0
                        view.adapter = adapter
                        view.layoutManager?.scrollToPosition(firstVisible)
                    }
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun updateAdapters(model: EditionsProductModel, concatAdapter: ConcatAdapter) {
        // Relies on the child order set by createAdapters: index 0 is the LatestEditionAdapter and
        // index i is section i - 1. The update must carry at least as many sections as there are
        // section adapters, and extra sections appear only after a rebuild.
        concatAdapter.adapters.forEachIndexed { i, adapter ->
            if (i == 0) {
                (adapter as LatestEditionAdapter).edition = model.latestEdition
            } else {
                (adapter as EditionsCollapsibleSectionAdapter).also { sectionAdapter ->
                    val newSection = model.sections[i - 1]
                    // Sections are compared with equals, so an unchanged section keeps its
                    // collapsed state and views.
                    if (sectionAdapter.sectionModel != newSection) {
                        // If the old section was empty, the new editions are inserted with
                        // animation. Otherwise the adapter does a full refresh. In both cases
                        // updateVisibleItems leaves the section expanded.
                        val emptyState = sectionAdapter.sectionModel.editions.isEmpty()
                        sectionAdapter.sectionModel = newSection
                        sectionAdapter.updateVisibleItems(emptyState)
                    }
                }
            }
        }
    }

    private fun createAdapters(
        updatedModel: EditionsProductModel?,
        editionsStandalone: EditionsStandalone,
        uiConfiguration: UiConfiguration,
        libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?
    ) {
        // Stops the previous adapters' download and tap collectors before the new ones start.
        adaptersScope?.cancel()
        // A child Job of the lifecycle Job: lifecycle cancellation also cancels this scope, but
        // cancelling this scope leaves lifecycleScope running.
        val adaptersScope = CoroutineScope(lifecycleScope.coroutineContext + Job(lifecycleScope.coroutineContext[Job]))
        this.adaptersScope = adaptersScope
        val adapters = updatedModel?.let { nonNullModel ->
            val latestEdition = LatestEditionAdapter(
                context = context,
                edition = nonNullModel.latestEdition,
                coverProvider = editionsStandalone.editions.editionCoverProvider,
                downloadCoordinator = editionsStandalone.downloadCoordinator,
                editionsDeleter = editionsStandalone.editionsDeleter,
                scope = adaptersScope,
                uiConfiguration = uiConfiguration,
                libraryEditionsDisplayConfig = libraryEditionsDisplayConfig
            ) {
                // Reads the controller's current model each time it is called and falls back to
                // the model the adapter was built from. In-place updates therefore change the
                // button title without a rebuild.
                downloadReadButtonTitleProvider.buttonTitleForProduct((model ?: nonNullModel).latestEdition)
            }

            // Sections with editions start expanded. index refers to the same element as section.
            val fullSectionAdapters = nonNullModel.sections.mapIndexed { index, section ->
                EditionsCollapsibleSectionAdapter(
                    context = context,
                    coverProvider = editionsStandalone.editions.editionCoverProvider,
                    downloadCoordinator = editionsStandalone.downloadCoordinator,
                    scope = adaptersScope,
                    sectionModel = section,
                    isCollapsed = nonNullModel.sections[index].editions.isEmpty() // Always collapse empty sections.
                )
            }

            // updateAdapters and performScroll depend on this order.
            listOf(latestEdition) + fullSectionAdapters
        } ?: emptyList()

        // A null model yields no adapters, so the empty text is shown instead of the list.
        binding.mLoading.visibility = View.GONE
        if (adapters.isEmpty()) {
            binding.mRecyclerView.visibility = View.GONE
            binding.mEmpty.visibility = View.VISIBLE
        } else {
            binding.mRecyclerView.visibility = View.VISIBLE
            binding.mEmpty.visibility = View.GONE
        }

        // Translate edition taps to actions
        adapters.map { (it as EditionTapSource).editionTappedFlow }.merge().onEach { edition ->
            editionsStandalone.editionTapHandler.handleTap(edition)
        }.launchIn(adaptersScope)

        // Translate section taps to model changes
        adapters.mapNotNull { it as? EditionsCollapsibleSectionAdapter }.map { it.sectionExpandedFlow }.merge()
            .onEach { section ->
                contentProvider?.updateWithExpandedSection(section)
            }.launchIn(adaptersScope)

        // Replaces the ConcatAdapter created in setupRecyclerView. The new instance also keeps
        // view types shared.
        val concatAdapter = ConcatAdapter(ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build(), adapters)
        adapter = concatAdapter
        binding.mRecyclerView.adapter = concatAdapter
    }

    private fun updateContent(modelUpdate: EditionsProductModelUpdate, editionsStandalone: EditionsStandalone) {
        val updatedModel = modelUpdate.model
        // Stored before the adapters change, so the title lambda and scrollToId see the new model.
        model = updatedModel

        val existingAdapter = adapter
        // Rebuilds on a New update, when no adapter exists yet, or when the model is null. Any
        // other update is applied in place.
        if (modelUpdate is EditionsProductModelUpdate.New || existingAdapter == null || updatedModel == null) {
            createAdapters(
                updatedModel = updatedModel,
                editionsStandalone = editionsStandalone,
                uiConfiguration = uiConfiguration,
                libraryEditionsDisplayConfig = libraryEditionsDisplayConfig
            )
        } else {
            updateAdapters(updatedModel, existingAdapter)
        }
    }

    /**
     * Positions count every child adapter's current items. The latest edition is at 0 and the
     * first section header at 1, so the third card of the first section is at 1 + 1 + 2 = 4. If
     * that section reports 6 items, the next header is at 7 and its first card at 8.
     */
    private fun performScroll(uuid: UUID, model: EditionsProductModel): Boolean {
        // The latest edition is the first item
        if (model.latestEdition.id == uuid) {
            binding.mRecyclerView.smoothSnapToPosition(0)
            return true
        }

        // Without a ConcatAdapter no scroll happens and false is returned.
        val adapters = adapter?.adapters ?: return false

        var adapterIndex = 1 // First is LatestEditionAdapter, skip
        model.sections.forEachIndexed { index, section ->
            val cardIndex = section.editions.indexOfFirst { it.id == uuid }
            if (cardIndex != -1) {
                // Header is section + 1
                val snapIndex = adapterIndex + 1 + cardIndex
                binding.mRecyclerView.smoothSnapToPosition(snapIndex)
                return true
            } else {
                // Adds the section's header and any visible editions. adapters[index + 1] pairs
                // with model.sections[index] because of the child order.
                adapterIndex += adapters[index + 1].itemCount
            }
        }

        // When the id is not found in any section, the list scrolls to the top and true is still
        // returned.
        binding.mRecyclerView.smoothSnapToPosition(0)
        return true
    }

    fun scrollToId(id: String, onResult: (success: Boolean) -> Unit) {
        launchWithOuterScope(lifecycleScope) {
            // A malformed id makes UUID.fromString throw inside the coroutine, and onResult is
            // then never called.
            val uuid = UUID.fromString(id)
            // A local snapshot, so the lookup and the first scroll use the same model even if an
            // update arrives meanwhile.
            val model = model

            val existingModel = model != null &&
                (model.latestEdition.id == uuid || model.sections.any { it.editions.any { it.id == uuid } })

            if (existingModel) {
                onResult(performScroll(uuid, model!!))
            } else {
                // The edition model does not contain what was asked for,
                // wait for possibly new update then perform scroll
                contentProvider?.updateWithSectionContainingEdition(uuid)
                    ?.join()
                // After the provider's job completes, the model field is read again because the
                // update may have replaced it. If the model is still null, false is returned.
                onResult(
                    this@EditionsProductController.model?.let { performScroll(uuid, it) } ?: false
                )
            }
        }
    }
}
