package fi.selbenix.editions.reader.editions

/**
 * Crosswords settings of the app config: whether crossword pages are interactive, and how many
 * times at most the reader reminds the user of that (null: no limit given).
 */
data class CrosswordsConfig(
    val enableCrosswords: Boolean,
    val interactiveRemindersLimit: Int?,
)
