/*
 * Wires the latest-editions screen: it styles three card sections, routes taps from their issue
 * views to the tap handler and fills them from a content provider's flow. Construction runs
 * setupView and then setupDataSource. From then on, each LatestEditionsContent collected in the
 * scope goes to updateContent. updateContent hides the loading view, shows only the cards whose
 * list is non-empty and passes each list to its view. All collectors are launched in the shared
 * scope, so they stop when it is cancelled.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.content.Context
import android.view.Gravity
import android.view.View
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentLatestEditionsBinding
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.config.ColorConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

/**
 * Controller for loading and providing latest editions data in 3 lists and binding the data to the
 * [LatestEditionsFragment] UI.
 */
class LatestEditionsController internal constructor(
    private val context: Context,
    private val colorsConfig: ColorConfiguration,
    private val binding: FragmentLatestEditionsBinding,
    private val config: LatestEditionsFragmentConfig,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope
) {

    private lateinit var refreshController: RefreshableEditionsContainerController
    private lateinit var contentProvider: LatestEditionsFragmentContentProvider

    /**
     * setupView must run first because it hides all three cards and creates refreshController.
     * Only then does setupDataSource start collecting the content that makes cards visible.
     */
    init {
        setupView()
        setupDataSource()
    }

    private fun setupDataSource() {
        contentProvider = LatestEditionsFragmentContentProvider(config, editionsStandalone, scope)

        contentProvider.contentFlow.onEach {
            updateContent(it)
        }.launchIn(scope)
    }

    private fun setupView() {
        // Taps from all three views are merged into a single flow. One collector then forwards
        // every tapped edition to the tap handler, whatever its section.
        listOf(
            binding.mainIssuesView,
            binding.secondaryDateIssuesView,
            binding.secondaryIssuesView,
        ).map {
            it.editionTappedFlow
        }.merge().onEach {
            editionsStandalone.editionTapHandler.handleTap(it)
        }.launchIn(scope)

        with(binding) {
            mainIssuesCardView.background = colorsConfig.mainLatestIssuesBackground
            secondaryDateIssuesCardView.background =
                colorsConfig.getSecondaryLatestIssuesBackground(context)
            secondaryIssuesCardView.background =
                colorsConfig.getSecondaryLatestIssuesBackground(context)
            // Cards start hidden; updateContent shows each one only once its list is known to be
            // non-empty.
            mainIssuesCardView.visibility = View.GONE
            secondaryDateIssuesCardView.visibility = View.GONE
            secondaryIssuesCardView.visibility = View.GONE
            secondaryDateIssuesTitle.text =
                context.getString(R.string.ui_latest_issues_today_supplements_title)
            secondaryIssuesTitle.text = context.getString(R.string.ui_latest_issues_supplements_title)
            mainIssuesView.setIssuesTitleColor(
                colorsConfig.mainLatestIssuesIssueTitleColor.colorForCurrentTheme(
                    context,
                ),
            )

            secondaryDateIssuesView.setIssuesTitleColor(
                colorsConfig.secondaryLatestIssuesIssueTitleColor.colorForCurrentTheme(
                    context,
                ),
            )
            secondaryIssuesView.setIssuesTitleColor(
                colorsConfig.secondaryLatestIssuesIssueTitleColor.colorForCurrentTheme(
                    context,
                ),
            )
            // The scroll view is attached to the refresh container before the
            // RefreshableEditionsContainerController is built from that container.
            mIssuesRefreshContainer.scrollView = mLatestIssuesScrollView
            refreshController =
                RefreshableEditionsContainerController(mIssuesRefreshContainer, scope)
        }
    }

    /**
     * This runs for every collected content value, not just the first, so visibility is recomputed
     * each time. For example, main with two editions, secondaryDateOnly empty and secondary with
     * one edition shows the main and secondary cards and hides the date card.
     */
    private fun updateContent(content: LatestEditionsContent) {
        with(binding) {
            mLoading.visibility = View.GONE
            val mainIssuesCardView = mainIssuesCardView
            val secondaryDateIssuesCardView = secondaryDateIssuesCardView
            val secondaryIssuesCardView = secondaryIssuesCardView

            if (content.main.isEmpty()) {
                mainIssuesCardView.visibility = View.GONE
            } else {
                mainIssuesCardView.visibility = View.VISIBLE
            }

            if (content.secondaryDateOnly.isEmpty()) {
                secondaryDateIssuesCardView.visibility = View.GONE
            } else {
                secondaryDateIssuesCardView.visibility = View.VISIBLE
            }

            if (content.secondary.isEmpty()) {
                secondaryIssuesCardView.visibility = View.GONE
            } else {
                secondaryIssuesCardView.visibility = View.VISIBLE
            }

            // Views are updated even when their list is empty and their card is hidden. The main
            // section is centred with the taller fill-width layout. The secondary sections are
            // start-aligned with reduced height.
            updateLatestEditionView(
                mainIssuesView,
                content.main,
                Gravity.CENTER_HORIZONTAL,
                LatestEditionsViewLayoutMode.FILL_WIDTH_EXTRA_HEIGHT
            )
            updateLatestEditionView(
                secondaryDateIssuesView,
                content.secondaryDateOnly,
                Gravity.START,
                LatestEditionsViewLayoutMode.REDUCED_HEIGHT
            )
            updateLatestEditionView(
                secondaryIssuesView,
                content.secondary,
                Gravity.START,
                LatestEditionsViewLayoutMode.REDUCED_HEIGHT
            )
        }
    }

    /**
     * Each view gets the shared cover provider, the download coordinator and this controller's
     * scope, along with its list and layout settings.
     */
    private fun updateLatestEditionView(
        view: LatestEditionsView,
        editions: List<Edition>,
        gravity: Int,
        layoutMode: LatestEditionsViewLayoutMode,
    ) {
        view.update(
            editions,
            editionsStandalone.editions.editionCoverProvider,
            editionsStandalone.downloadCoordinator,
            gravity,
            layoutMode,
            scope
        )
    }
}
