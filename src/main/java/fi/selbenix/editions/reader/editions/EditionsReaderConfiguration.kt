/*
 * Groups the crossword, dynamic-ad and heatmap settings for the reader.
 */
package fi.selbenix.editions.reader.editions

public data class EditionsReaderConfiguration(
    val crosswordsConfig: CrosswordsConfig,
    val useDynamicAds: Boolean,
    val heatmapCollectorEnabled: Boolean,
)
