/*
 * Turns a list of news items into placed layout output. itemInfos passes the items through
 * collectChildren and removeTopLevelDuplicatesOfChildItems. It then splits consecutive items into
 * groups, can reorder small groups into two columns, numbers the articles and inserts title
 * entries. The Driver then sizes the items, positions them in columns and places them. Placement
 * can rerun recursively with added modifiers: first to omit placeholder images from rows made only
 * of them, then to force uniform heights for carousel rows and for configured style groups.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * process uses three of the stages in a fixed order: sizeCalculator, then columnCalc, then
 * placementCalculator. screenLayouter is used only to build the item infos.
 */
internal class Driver(
    val columnCalc: ColumnPositionCalculator,
    val log: StylingLog,
    val placementCalculator: PlacementCalculator,
    val screenLayouter: ScreenLayouter,
    val sharedState: SharedState,
    val sizeCalculator: SizeCalculator
) {
    /**
     * Entry point. It builds the ItemInfos with the screen layouter and starts the recursion with
     * no modifiers.
     */
    fun process(items: List<NewsItem>, specification: LayoutSpecification): PlacementOutput {
        return process(
            itemInfos(items, screenLayouter),
            specification
        )
    }

    /**
     * Each call recomputes sizes from the same infos, using the modifiers accumulated so far. The
     * return value is the placement of the last call in the chain.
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
        // The placeholder check is skipped once the modifiers contain an omit placeholder, so it
        // is not repeated on the rerun it triggers.
        if (omitBeforePlaceholderLayoutStyle != null && !modifiers.containsOmitPlaceholder) {
            val shouldOmitAdjacentModifiers = makeOmitAdjacentModifiers(
                omitBeforePlaceholderLayoutStyle,
                positionedItems
            )
            // If any row qualifies, layout restarts from sizing with the omit modifiers added.
            // This call's column positions are discarded unplaced.
            if (shouldOmitAdjacentModifiers.isNotEmpty()) {
                return process(
                    infos,
                    specification,
                    modifiers.adding(shouldOmitAdjacentModifiers)
                )
            }
        }

        // Run placement to calculate all layout
        val placementOutput = placementCalculator.position(positionedItems)
        // Because of this check, a rerun carrying ForceHeight entries returns its placement
        // without collecting new height modifiers.
        if (modifiers.containsForceHeight) {
            // We already calculated with some adjusted heights, don't recurse again
            return placementOutput
        }
        // Each carousel row becomes one group; its articles are later equalized to the group's
        // tallest frame.
        val pass2ForceHeightModifiers = if (layoutModifiers.forceUniformHeightInCarousel) {
            val carousels = findCarousels(placementOutput.rows)
            makeForceHeightModifiers(carousels)
        } else {
            emptyList()
        }

        // Holds one list of article rows per forceUniformHeight group, in group order.
        val forceHeightRows = ArrayList<List<List<PositionedArticle>>>()
        for (group in layoutModifiers.forceUniformHeight) {
            val rowsFiltered = placementOutput.rows.mapNotNull { row ->
                // Keep the articles of rows matching group.listLayoutStyle
                val articles = row.mapNotNull { it.article }
                // A row is matched by the style of its first article only. Rows with no article
                // drop out.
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

        val forceUniformHeightPairs = forceHeightRows.flatMap { makeForceHeightModifiers(it) }
        // Carousel and style-group modifiers are simply concatenated, so an article found in both
        // gets two ForceHeight entries.
        val pass3ForceHeightModifiers = forceUniformHeightPairs.plus(pass2ForceHeightModifiers)
        // The new force-height entries are placed before the earlier modifiers. Any omit modifiers
        // carry over into the final pass.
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

/**
 * Combines the predicates with OR. An empty list yields a predicate that is always false.
 */
private fun <T> anyPredicate(list: List<(T) -> Boolean>): (T) -> Boolean {
    return { list.any { predicate -> predicate(it) } }
}

/**
 * Two articles share a group when their styles match and either the left title is null or empty,
 * or the two titles are equal.
 */
private fun areInSameListGroup(left: NewsItem, right: NewsItem): Boolean {
    // TODO: These should just have the same style and have non-null listGroupTitle, no need to compare the strings.
    return if (left.itemType == NewsItem.NewsItemType.AD || right.itemType == NewsItem.NewsItemType.AD) {
        false
    } else if (left !is NewsArticle || right !is NewsArticle) {
        false
    } else {
        left.layoutStyle == right.layoutStyle && (left.listGroupTitle.isNullOrEmpty() || left.listGroupTitle == right.listGroupTitle)
    }
}

/**
 * Requires all three collection fields to be equal, so two articles with null in each count as the
 * same collection.
 */
private fun areInSameCollection(left: NewsItem, right: NewsItem): Boolean {
    // TODO: These should probably just be ids?
    return if (left.itemType == NewsItem.NewsItemType.AD || right.itemType == NewsItem.NewsItemType.AD) {
        false
    } else if (left !is NewsArticle || right !is NewsArticle) {
        false
    } else {
        left.collectionTitle == right.collectionTitle
                && left.collectionSubtitle == right.collectionSubtitle
                && left.collectionIconAsset == right.collectionIconAsset
    }
}

/**
 * The check is made against the item just before, not against the first item of the group.
 */
private fun shouldExtendGroup(left: NewsItem, right: NewsItem): Boolean {
    return areInSameListGroup(left, right) && areInSameCollection(left, right)
}

/**
 * Splits the items into consecutive runs; for example A, A, B, A gives [A, A], [B], [A]. Empty
 * input gives no groups, and every group holds at least one item.
 */
private fun splitGroups(items: Array<out NewsItem>): List<List<NewsItem>> {
    val result = mutableListOf<MutableList<NewsItem>>()
    var currentGroup: MutableList<NewsItem> = mutableListOf()
    var prev: NewsItem? = null
    for (item in items) {
        if (prev != null && shouldExtendGroup(prev, item)) {
            currentGroup.add(item)
        } else {
            currentGroup = mutableListOf(item)
            result.add(currentGroup)
        }
        prev = item
    }
    return result
}

private fun modifiedItemGroups(groups: List<List<NewsItem>>, layouter: ScreenLayouter): List<List<NewsItem>> {
    // For now, we're handling only a one, special case up here.
    val reordering = safeSmallGroupItemReordering(layouter) ?: return groups
    return when (reordering) {
        LayoutModifiers.SmallGroupItemReordering.Rule.FLOW_TWO_COLUMNS -> groups.reorderArticlesIntoTwoColumns()
    }
}

/** [modifiedItemGroups] helper. */
private fun safeSmallGroupItemReordering(layouter: ScreenLayouter): LayoutModifiers.SmallGroupItemReordering.Rule? {
    // Reading the property may throw. The error is logged and treated as no reordering.
    return try {
        layouter.smallGroupItemReordering
    } catch (error: Exception) {
        Log.warn("Error in small group item reordering", error)
        null
    }
}

/** [modifiedItemGroups] helper. Only may be applied AFTER [splitGroups]. */
private fun List<List<NewsItem>>.reorderArticlesIntoTwoColumns(): List<List<NewsItem>> {
    // Only groups of four or more SMALL_GROUP_ITEM articles are changed; every other group passes
    // through as is.
    return map { group ->
        val first = group.firstOrNull() ?: return@map group
        if (first is NewsBannerAd) {
            // Ads are not reordered
            return@map group
        }
        if (first !is NewsArticle) {
            return@map group
        }
        // This cast holds because splitGroups only extends a group with articles, so a group that
        // starts with an article contains nothing else.
        val array = group.map { it as NewsArticle }

        if (first.getListLayoutStyleType() != NewsListCellLayoutStyle.SMALL_GROUP_ITEM) {
            return@map group
        }

        val divisor = 2
        if (array.count() >= 4) {
            // Worked example: 5 articles give row = 3, col0 = [a1, a2, a3] and col1 = [a4, a5,
            // null]. The output is a1, a4, a2, a5, a3, so reading down two columns gives the
            // original order.
            val row = ceil(array.count() / divisor.toDouble()).toInt()
            val col0 = array.take(row)
            var col1: MutableList<NewsArticle?> = array.drop(row).toMutableList<NewsArticle?>()
            // Easiest way to complete col1 is to add null and transpose.
            if (col1 .count() < col0.count()) {
                col1.add(null)
            }
            require(col0.count() == col1.count())
            val transposed: List<Pair<NewsArticle, NewsArticle?>> = col0.zip(col1)

            return@map transposed.flatMap {
                val (left, right) = it
                if (right == null) listOf(left) else listOf(left, right)
            }
        }
        group
    }
}


/**
 * Collects the articles of each row whose first article is inside a carousel. Rows without any
 * article are skipped.
 */
internal fun findCarousels(articleItems: List<List<ListPositionedItem>>): List<List<PositionedArticle>> {
    // TODO: Can probably merge with insertTitles, as we can simply first check if the first item is in a carousel
    //       and if not continue.
    val result = mutableListOf<List<PositionedArticle>>()
    for (rowItem in articleItems) {
        val currentGroup = rowItem.mapNotNull { it.article }
        val first = currentGroup.firstOrNull() ?: continue
        if (first.isInsideCarousel) {
            result.add(currentGroup)
        }
    }
    return result
}

/**
 * True when every item in the row has an image with this id somewhere in its display tree, and
 * that image's image field is non-null.
 */
private fun rowHasOnlyPlaceholders(placeholderImageId: String): (Map.Entry<Int?, List<ColumnPositionedItem>>) -> Boolean {
    val findImageById: (DisplayItem) -> DisplayItem.Image? = image(placeholderImageId)
    return {
        it.value.all {
            val image = findImageById(it.displayItem)
            image?.image != null
        }
    }
}

/**
 * Groups the positioned items by row, with a null row as its own key. It keeps the rows in which
 * every item holds the same listed placeholder id; a row mixing two listed ids does not qualify,
 * since each id is checked on its own. It returns one OmitPlaceholder for each article
 * originalIndex found in those rows, and items with no article add nothing.
 */
internal fun makeOmitAdjacentModifiers(modifier: LayoutModifiers.AdjacentPlaceholderImageRemoval,
                                       positioned: List<ColumnPositionedItem>): List<StylingLayoutModifier> {
    // TODO: Refactor this, use higher-order functions, much cleaner than that spaghetti for sure!
    val condition = anyPredicate(
        modifier.id.map { placeholderImageId ->
            rowHasOnlyPlaceholders(placeholderImageId)
        }
    )
    val collectedPerRow = mutableMapOf<Int?, MutableList<ColumnPositionedItem>>()
    for (positionedItem in positioned) {
        val row = collectedPerRow.getOrPut(positionedItem.row) {
            mutableListOf()
        }
        row.add(positionedItem)
    }
    val omitRows = collectedPerRow.filter { condition(it) }
    if (omitRows.isEmpty()) {
        return listOf()
    }
    val omitImages = omitRows.values.map {
        it.map {
            it.item.article?.articleInfo?.article?.originalIndex
        }
    }.flatten().filterNotNull()
    return omitImages.map {
        StylingLayoutModifier.OmitPlaceholder(originalIndex = it)
    }
}

/**
 * Makes a single pass over the list. It returns null only for an empty list; one element gives
 * equal min and max.
 */
private fun minMax(of: List<Double>): MinMax? {
    val first = of.firstOrNull() ?: return null
    var minimum = first
    var maximum = first

    for (height in of.drop(1)) {
        minimum = min(minimum, height)
        maximum = max(maximum, height)
    }
    return MinMax(minimum, maximum)
}

/**
 * In each group of two or more, every article gets a ForceHeight equal to the group's tallest
 * frame. For example, heights 120, 90 and 150 give three modifiers of 150. Single-article groups
 * add nothing.
 */
internal fun makeForceHeightModifiers(articleGroups: List<List<PositionedArticle>>): List<StylingLayoutModifier> {
    val result = mutableListOf<StylingLayoutModifier>()

    for (group in articleGroups) {
        val heights = group.map { it.positionedItem.frame.height }
        val mapped = if (heights.size < 2) {
            listOf()
        } else {
            val minMax = minMax(heights)
            if (minMax != null) {
                group.map {
                    val article = it.articleItem.articleInfo.article
                    StylingLayoutModifier.ForceHeight(originalIndex = article.originalIndex, height = minMax.max)
                }
            } else {
                listOf()
            }
        }
        result.addAll(mapped)
    }

    return result
}

private fun image(id: String): (DisplayItem) -> DisplayItem.Image? {
    return {
        findImage(id, it)
    }
}

/**
 * Searches depth first through Styling and HStack children and returns the first matching image.
 * Every child is searched before the first match is picked.
 */
private fun findImage(id: String, displayItem: DisplayItem): DisplayItem.Image? {
    when (displayItem) {
        is DisplayItem.Image -> return if (displayItem.id == id) displayItem else null
        is DisplayItem.Rectangle -> return null
        is DisplayItem.Video -> return null
        is DisplayItem.Styling -> return displayItem.children.map { findImage(id, it) }.firstOrNull { it != null }
        is DisplayItem.Text -> return null
        is DisplayItem.HStack -> return displayItem.children.map { findImage(id, it) }.firstOrNull { it != null }
        is DisplayItem.Spacer -> return null
    }
}

internal fun itemInfos(items: List<NewsItem>, layouter: ScreenLayouter): List<ItemInfo> {
    val copied = items.toList()
    // The result of collectChildren goes through removeTopLevelDuplicatesOfChildItems before the
    // split.
    val withAdjustedChildren = collectChildren(copied)

    // Normalize the articles into a set of groups that follow business rules first.
    val groups = splitGroups(removeTopLevelDuplicatesOfChildItems(withAdjustedChildren).toTypedArray())

    val modifiedGroups = modifiedItemGroups(groups, layouter)

    // Running index of articles over all groups.
    var articleIndex = 0
    val items = modifiedGroups.mapIndexed { index, itemGroup ->
        val first = itemGroup.firstOrNull() ?: return@mapIndexed listOf()
        when (first.itemType) {
            NewsItem.NewsItemType.ARTICLE -> {
                val first = first as NewsArticle
                val groupSize = itemGroup.size
                itemGroup.mapIndexed { innerIndex, innerItem ->
                    val article = innerItem as NewsArticle
                    // Depending on first item (not ideal).
                    val style: ArticleGrouping = if (article.getListLayoutStyleType() == NewsListCellLayoutStyle.CAROUSEL_CARD &&
                            first.collectionTitle != null
                    ) {
                        ArticleGrouping.INSIDE_CAROUSEL
                    } else if (article.collectionTitle != null) {
                        ArticleGrouping.INSIDE_COLLECTION
                    } else if (article.getListLayoutStyleType() == NewsListCellLayoutStyle.SMALL_GROUP_ITEM &&
                            first.listGroupTitle != null
                    ) {
                        ArticleGrouping.INSIDE_SMALL_GROUP
                    } else {
                        ArticleGrouping.UNGROUPED
                    }
                    val isFirstInCollection = innerIndex == 0
                    val isLastInCollection = (innerIndex == groupSize - 1)

                    ArticleInfo(
                        article = article,
                        collectionIndex = index,
                        collectionArticleCount = groupSize,
                        originalIndex = articleIndex++,
                        collectionArticleIndex = innerIndex,
                        isFirstInCollection = isFirstInCollection,
                        isLastInCollection = isLastInCollection,
                        style = style,
                        columnIndex = innerIndex % layouter.numberOfColumns
                    )
                }.map {
                    ItemInfo.Article(it)
                }
            }
            NewsItem.NewsItemType.AD -> itemGroup.map {
                it as NewsBannerAd
                ItemInfo.BannerAd(BannerAdInfo(bannerAd = it))
            }
        }
    }

    // Titles are inserted as their own single-item groups right before the group they head, and
    // then everything is flattened.
    return items.insertTitles().flatten()
}

/**
 * Walks the groups in order. Non-article groups pass through and leave lastArticle as it was. At
 * most one title is added per group, chosen in order carousel, then collection, then small group.
 * Carousel and small-group titles are not suppressed by a preceding article group from the same
 * collection.
 */
private fun List<List<ItemInfo>>.insertTitles(): List<List<ItemInfo>> {
    val result = mutableListOf<List<ItemInfo>>()
    var lastArticle: NewsArticle? = null
    for (group in this) {
        val articleItem = group.firstOrNull() as? ItemInfo.Article
        if (articleItem == null) {
            result.add(group)
            continue
        }
        val articleInfo = articleItem.info
        val article = articleInfo.article

        var addTitle = true
        // Compares with the previous article group, so an ad group between two parts of one
        // collection does not bring the collection title back.
        if (lastArticle != null && areInSameCollection(lastArticle, article)) {
            addTitle = false
        }

        val smallGroupTitle = if (articleInfo.isInsideSmallGroup) article.listGroupTitle else null
        val collectionTitle = if (articleInfo.isInsideCollection && addTitle) article.collectionTitle else null

        val isCarousel = articleInfo.isInsideCarousel && article.collectionTitle != null

        if (isCarousel) {
            val titleInfo = TitleInfo(
                title = article.collectionTitle!!,
                subtitle = null,
                brandImage = null,
                type = TitleType.CAROUSEL,
                articleInfo = articleInfo,
            )
            result.add(listOf(ItemInfo.Title(titleInfo)))
        } else if (collectionTitle != null) {
            val titleInfo = TitleInfo(
                title = collectionTitle,
                subtitle = article.collectionSubtitle,
                brandImage = article.collectionIconAsset,
                type = TitleType.COLLECTION,
                articleInfo = articleInfo,
            )
            result.add(listOf(ItemInfo.Title(titleInfo)))
        } else if (smallGroupTitle != null) {
            val titleInfo = TitleInfo(
                title = smallGroupTitle,
                subtitle = null,
                brandImage = null,
                type = TitleType.SMALL_LIST_GROUP,
                articleInfo = articleInfo,
            )
            result.add(listOf(ItemInfo.Title(titleInfo)))
        }

        lastArticle = article
        result.add(group)
    }

    return result
}
