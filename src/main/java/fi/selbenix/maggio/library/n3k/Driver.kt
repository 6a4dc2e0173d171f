package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsItem

/**
 * Runs sizing, column positioning and placement. It reruns the whole pipeline with extra modifiers
 * when a pass finds placeholder images to omit or heights to force.
 */
internal class Driver(
    val columnCalc: ColumnPositionCalculator,
    val log: StylingLog,
    val placementCalculator: PlacementCalculator,
    val screenLayouter: ScreenLayouter,
    val sharedState: SharedState,
    val sizeCalculator: SizeCalculator
) {
    fun process(items: List<NewsItem>, specification: LayoutSpecification): PlacementOutput {
        return process(
            itemInfos(items, screenLayouter),
            specification
        )
    }

    /**
     * Recursion ends because the omit step is skipped once the modifiers contain an
     * omit-placeholder entry, and a pass with force-height modifiers returns early at the
     * containsForceHeight check.
     */
    private fun process(
        infos: List<ItemInfo>,
        specification: LayoutSpecification,
        modifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty
    ): PlacementOutput {
        val displayItems = sizeCalculator.displayItems(infos, modifiers)
        val positionedItems = columnCalc.position(displayItems)
        val layoutModifiers = specification.layoutModifiers
        val omitBeforePlaceholderLayoutStyle = layoutModifiers.removeAdjacentPlaceholderImages
        if (omitBeforePlaceholderLayoutStyle != null && !modifiers.containsOmitPlaceholder) {
            val shouldOmitAdjacentModifiers = makeOmitAdjacentModifiers(
                omitBeforePlaceholderLayoutStyle,
                positionedItems
            )
            if (shouldOmitAdjacentModifiers.isNotEmpty()) {
                // Restarts from sizing, because the new modifiers only take effect in
                // sizeCalculator.displayItems.
                return process(
                    infos,
                    specification,
                    modifiers.adding(shouldOmitAdjacentModifiers)
                )
            }
        }

        // Run placement to calculate all layout
        val placementOutput = placementCalculator.position(positionedItems)
        if (modifiers.containsForceHeight) {
            // We already calculated with some adjusted heights, don't recurse again
            return placementOutput
        }
        val pass2ForceHeightModifiers = if (layoutModifiers.forceUniformHeightInCarousel) {
            val carousels = placementOutput.rows.findCarousels()
            carousels.makeForceHeightModifiers()
        } else {
            emptyList()
        }

        // One entry per forceUniformHeight group. Each entry is a list of matching rows, and each
        // row is that row's articles.
        val forceHeightRows = ArrayList<List<List<PositionedArticle>>>()
        for (group in layoutModifiers.forceUniformHeight) {
            val rowsFiltered = placementOutput.rows.mapNotNull { row ->
                // Keep the articles of rows matching group.listLayoutStyle
                val articles = row.mapNotNull { it.article }
                // Only the first article decides whether a row belongs to the group.
                val article = articles.firstOrNull()?.articleItem?.articleInfo?.article
                if (article != null && article.layoutStyle == group.listLayoutStyle) {
                    // If the group has requireCollection then filter out rows without a collection title
                    if (group.requireCollection) {
                        val collection = article.collectionTitle
                        if (collection != null) articles else null
                    } else {
                        articles
                    }
                } else {
                    null
                }
            }
            forceHeightRows.add(rowsFiltered)
        }

        val forceUniformHeightPairs = forceHeightRows.flatMap { it.makeForceHeightModifiers() }
        val pass3ForceHeightModifiers = forceUniformHeightPairs.plus(pass2ForceHeightModifiers)
        // Force-height and uniform-height modifiers are merged into one rerun. Existing modifiers,
        // including omit entries, are kept so the same items are laid out again.
        return if (pass3ForceHeightModifiers.isNotEmpty()) {
            // We have some force height modifiers from either force height in carousel or force uniform height
            process(
                infos,
                specification,
                StylingLayoutModifiers(pass3ForceHeightModifiers + modifiers.modifiers)
            )
        } else {
            placementOutput
        }
    }

    val accessedStateKeys: Set<String>
        get() = sharedState.accessedKeys
}
