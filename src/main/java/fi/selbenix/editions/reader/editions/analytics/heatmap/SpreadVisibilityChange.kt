package fi.selbenix.editions.reader.editions.analytics.heatmap

import fi.selbenix.editions.reader.editions.EditionsSpreadModel

/** A change in a spread's visibility, with the visibility of its left and right pages. */
data class SpreadVisibilityChange(
    val spreadModel: EditionsSpreadModel,
    val leftPageVisibility: PageVisibilityInfo?,
    val rightPageVisibility: PageVisibilityInfo?,
    val screenWidth: Int,
    val screenHeight: Int
)
